package org.zalnovel.clanAscend.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.zalnovel.clanAscend.ClanAscend;

/**
 * Brings files in the data folder up to date with the bundled ones after an upgrade: keys the
 * user's file lacks are added with the bundled value, and every value the user set is left alone.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    public static void updateMainConfig(ClanAscend plugin) throws IOException {
        update(plugin, "config.yml");
    }

    /**
     * Only language files that exist on disk and have a bundled twin are touched; a language
     * added by the user has nothing to be compared with.
     */
    public static void updateLanguageFiles(ClanAscend plugin) throws IOException {
        File[] files = new File(plugin.getDataFolder(), "lang")
                .listFiles((dir, name) -> name.startsWith("messages_") && name.endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            update(plugin, "lang/" + file.getName());
        }
    }

    private static void update(ClanAscend plugin, String resource) throws IOException {
        File file = new File(plugin.getDataFolder(), resource);
        if (!file.exists()) return;
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) return;
            YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(file);
            int added = 0;
            for (String key : bundled.getKeys(true)) {
                if (!bundled.isConfigurationSection(key) && !onDisk.contains(key)) {
                    onDisk.set(key, bundled.get(key));
                    added++;
                }
            }
            // Saving rewrites the file, so it happens only when something was missing.
            if (added > 0) {
                onDisk.save(file);
                plugin.getLogger().info("Added " + added + " missing key(s) to " + resource);
            }
        }
    }
}
