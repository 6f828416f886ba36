// Stand-in of the Paper API: a player who joined at some time (online or not).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
}
