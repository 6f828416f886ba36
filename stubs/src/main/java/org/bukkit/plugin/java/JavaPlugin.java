// Stand-in of the Paper API: base class of a plugin's main class; the stand-in server sets it up.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the stand-in server before onEnable, as Paper's class loader does. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader, Logger logger,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.commands = commands;
    }

    @Override public String getName() { return meta.getName(); }
    @Override public PluginMeta getPluginMeta() { return meta; }
    /**
     * Builds a new object on each call holding only name and version, where Bukkit keeps the one
     * read from plugin.yml.
     */
    @Override public PluginDescriptionFile getDescription() { return new PluginDescriptionFile(meta.getName(), meta.getVersion()); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** Called by the stand-in server around onEnable/onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /**
     * Looks only in the map given to init by lower-cased name, where Bukkit asks the server and
     * also tries the plugin-name-prefixed form.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** The data folder's config.yml, with the bundled one as defaults. */
    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config to " + new File(dataFolder, "config.yml") + ": " + e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // Returns silently here, where Bukkit logs a warning that the file already exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    @Override
    public InputStream getResource(String path) {
        try {
            URL url = classLoader.getResource(path);
            if (url == null) return null;
            var conn = url.openConnection();
            conn.setUseCaches(false);
            return conn.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
