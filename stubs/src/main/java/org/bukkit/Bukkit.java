// Stand-in of the Paper API: static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    /**
     * Here the server can be replaced or set to null at any time, whereas Bukkit's setServer
     * throws once a server is already set.
     */
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Set by the stand-in server on start, cleared (null) on stop. */
    public static void setServer(Server s) { server = s; }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server.createInventory(holder, size, title);
    }
}
