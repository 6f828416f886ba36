/*
 * Keeps the database in step with a joining player's identity. When the database is enabled in
 * config and connected, it runs asynchronously. It records the player's UUID and name, and then
 * moves clan member rows stored under the same player name and that name's offline-mode UUID to the
 * current UUID. Nothing happens when the database is disabled or disconnected.
 */
package org.zalnovel.clanAscend.listeners;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClanManager;
import org.zalnovel.clanAscend.managers.DatabaseManager;

public class PlayerListener implements Listener {

    private final ClanAscend plugin;
    private final ClanManager clanManager;
    private final DatabaseManager databaseManager;

    public PlayerListener(ClanAscend plugin) {
        this.plugin = plugin;
        this.clanManager = plugin.getClanManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    /**
     * MONITOR runs this after other join handlers. It only reads the player and queues database
     * work.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        // Name and UUID are captured here so the async task never touches the Player object.
        UUID currentUUID = player.getUniqueId();

        if (plugin.getConfig().getBoolean("database.enabled", false) && databaseManager.isConnected()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    String insertPlayerQuery;
                    // MySQL uses "INSERT IGNORE". Every other database type gets the "INSERT OR
                    // IGNORE" form. In both, a player already in the table is left unchanged, so
                    // last_seen_name is not refreshed for them.
                    if ("mysql".equals(databaseManager.getDatabaseType())) {
                        insertPlayerQuery = "INSERT IGNORE INTO players (player_uuid, last_seen_name) VALUES (?, ?)";
                    } else {
                        insertPlayerQuery = "INSERT OR IGNORE INTO players (player_uuid, last_seen_name) VALUES (?, ?)";
                    }
                    databaseManager.executeAsync(insertPlayerQuery, currentUUID.toString(), playerName);

                    // Rows are matched by name and by the offline-mode UUID of that name, which is
                    // the one a member added by name before they ever joined was saved under. A row
                    // of another account that once held this name keeps its own UUID.
                    String offlineUUID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)).toString();
                    String updateMemberQuery = "UPDATE clan_members SET player_uuid = ? WHERE player_name = ? AND player_uuid = ?";
                    databaseManager.executeAsync(updateMemberQuery, currentUUID.toString(), playerName, offlineUUID);
                } catch (Exception e) {
                    // Only the exception message is logged, at severe level. The join itself is
                    // not affected.
                    plugin.getLogger().severe("Error during player UUID sync for " + playerName + ": " + e.getMessage());
                }
            });
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        event.getPlayer();
    }
}
