// Stand-in of the Paper API: a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    /**
     * Null until set, unlike Bukkit, where the executor falls back to the owning plugin.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, Plugin plugin) {
        super(name, aliases, usage, permission);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
