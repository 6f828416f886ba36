// Stand-in of the Paper API: a configuration that is read from and written to a file (UTF-8).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    @Override
    protected boolean copyDefaults() { return options.copyDefaults(); }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    /**
     * Null is stored and clears the defaults, while Bukkit rejects a null argument with an
     * IllegalArgumentException.
     */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        // FileInputStream, as Bukkit: a missing file throws FileNotFoundException.
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (reader) {
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
        }
        loadFromString(text.toString());
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
