// Stand-in of the Paper API: a named command with its plugin.yml settings.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    protected Command(String name, List<String> aliases, String usage, String permission) {
        this.name = name;
        this.aliases = aliases;
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usage; }

    /** True when the sender may run it; otherwise tells the sender so, as Paper does. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) return true;
        sender.sendMessage("I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
