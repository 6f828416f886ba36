// Stand-in of the Paper API: who runs a command; an Adventure Audience as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
