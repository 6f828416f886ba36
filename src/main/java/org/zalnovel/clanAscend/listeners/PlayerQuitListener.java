/*
 * Stamps the current time into the quitting player's last_seen_online column. The update is queued
 * on the database manager only when that manager exists and is connected, and is skipped
 * otherwise.
 */
package org.zalnovel.clanAscend.listeners;

import java.sql.Timestamp;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.DatabaseManager;

public class PlayerQuitListener implements Listener {

    private final ClanAscend plugin;

    public PlayerQuitListener(ClanAscend plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerUuid = event.getPlayer().getUniqueId();
        DatabaseManager dbManager = plugin.getDatabaseManager();

        if (dbManager != null && dbManager.isConnected()) {
            String query = "UPDATE players SET last_seen_online = ? WHERE player_uuid = ?";
            // The time is taken at quit, on the main thread, before the write is handed off.
            dbManager.executeAsync(query, new Timestamp(System.currentTimeMillis()), playerUuid.toString());
        }
    }
}
