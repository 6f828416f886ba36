package org.zalnovel.clanAscend.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalnovel.clanAscend.ClanAscend;

/**
 * GUIConfig
 *
 * Carga y provee acceso a gui.yml.
 * Si gui.yml no existe lo extrae desde el JAR (resources/gui.yml).
 */
public class GUIConfig {

    private final ClanAscend    plugin;
    private FileConfiguration   config;

    public GUIConfig(ClanAscend plugin) {
        this.plugin = plugin;
        load();
    }

    // ── Carga / recarga ──────────────────────────────────────────────────────

    public void load() {
        // Makes sure the data folder exists before the file check or the copy.
        plugin.getDataFolder().mkdirs();
        File configFile = new File(plugin.getDataFolder(), "gui.yml");

        // An existing file is never overwritten, so a user's edits survive a reload.
        if (!configFile.exists()) {
            try (InputStream in = plugin.getResource("gui.yml")) {
                if (in != null) {
                    Files.copy(in, configFile.toPath());
                    plugin.getLogger().info("[GUIConfig] gui.yml created successfully.");
                } else {
                    plugin.getLogger().warning("[GUIConfig] gui.yml not found inside the jar. " +
                            "GUI will use default values.");
                    // If the resource is missing or the copy fails, config falls back to an empty
                    // configuration. Every accessor then returns its default instead of failing on
                    // a null config.
                    config = new YamlConfiguration();
                    return;
                }
            } catch (IOException e) {
                plugin.getLogger().severe("[GUIConfig] Could not create gui.yml: " + e.getMessage());
                config = new YamlConfiguration();
                return;
            }
        }

        config = YamlConfiguration.loadConfiguration(configFile);
        plugin.getLogger().info("[GUIConfig] gui.yml loaded.");
    }

    public void reload() {
        load();
    }

    // ── Accesores ────────────────────────────────────────────────────────────

    /**
     * Tamaño del GUI (en slots). Se limita a 9–54 y se redondea al múltiplo de 9 superior.
     * Se usa el key "{gui}.size"
     */
    public int getSize(String gui, int def) {
        // The value is clamped first and rounded after. For example, 20 rounds up to 27, 3 becomes
        // 9 and 60 becomes 54, so the result is always a multiple of 9 from 9 to 54.
        int size = config.getInt(gui + ".size", def);
        // Limitar a 9–54
        if (size < 9)  size = 9;
        if (size > 54) size = 54;
        // Redondear al múltiplo de 9 superior
        size = (int) (Math.ceil(size / 9.0) * 9);
        return size;
    }

    /** Slot de un botón, ej: "navigation.back" */
    public int getSlot(String path, int def) {
        // No range check is done here. The caller must make sure the slot fits the inventory size.
        return config.getInt(path, def);
    }

    /** Material con fallback; log si el nombre no existe en el servidor. */
    public Material getMaterial(String path, Material def) {
        String name = config.getString(path);
        if (name == null || name.isEmpty()) return def;
        try {
            // Case and surrounding spaces are forgiven, so " stone" resolves to STONE. An unknown
            // name logs a warning and returns def. A null def would throw when the warning is
            // built.
            return Material.valueOf(name.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[GUIConfig] Unknown material '" + name + "' at '" + path
                    + "'. Using default: " + def.name());
            return def;
        }
    }

    /** ¿Filler activado para este GUI? */
    public boolean isFillerEnabled(String gui) {
        return config.getBoolean(gui + ".filler.enabled", false);
    }

    /** Material del filler para un GUI */
    public Material getFillerMaterial(String gui, Material def) {
        return getMaterial(gui + ".filler.material", def);
    }

    /**
     * Devuelve la ConfigurationSection de un path (o null).
     * Útil para leer secciones complejas.
     */
    public ConfigurationSection getSection(String path) {
        // Returns null when the path is absent or is not a section, so callers must check for
        // null.
        return config.getConfigurationSection(path);
    }
}
