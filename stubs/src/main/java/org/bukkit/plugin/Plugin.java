// Stand-in of the Paper API: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginMeta getPluginMeta();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    FileConfiguration getConfig();
    void saveConfig();
    void saveDefaultConfig();
    void reloadConfig();
    InputStream getResource(String path);
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
