// Stand-in of the Paper API: the server (implemented by standin.StandInServer).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getName();
    String getVersion();
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    ScoreboardManager getScoreboardManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer[] getOfflinePlayers();
    boolean getOnlineMode();
    World getWorld(String name);
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder holder, int size, Component title);
}
