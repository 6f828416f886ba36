// Stand-in of the Paper API: a YAML configuration through snakeyaml; serializable objects carry a "==" type key.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // As Bukkit: a missing file gives an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        // The indent is fixed at 2, where Bukkit takes it from options().indent(), whose default
        // is also 2.
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String dump = new Yaml(options).dump(toYaml(this));
        if (dump.equals("{}\n")) dump = "";
        String header = options().header();
        if (header == null || header.isEmpty()) return dump;
        StringBuilder out = new StringBuilder();
        for (String line : header.split("\n", -1)) out.append("# ").append(line).append('\n');
        return out.append('\n').append(dump).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            // Leading comment lines are never read back into options().header() here, unlike
            // Bukkit, which takes the header from the loaded text.
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        try {
            if (top != null) fill(this, (Map<?, ?>) top);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    /** Plain maps become sections, as Bukkit loads them; maps inside lists stay maps. */
    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m && !m.containsKey("==")) fill(section.createSection(k.toString()), m);
            else section.set(k.toString(), fromYaml(v));
        });
    }

    private static Object fromYaml(Object v) {
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(fromYaml(o));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(k.toString(), fromYaml(x)));
            return out.containsKey("==") ? ConfigurationSerialization.deserializeObject(out) : out;
        }
        return v;
    }

    private static Object toYaml(Object v) {
        if (v instanceof ConfigurationSection s) return toYaml(s.getValues(false));
        if (v instanceof ConfigurationSerializable c) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", ConfigurationSerialization.getAlias(c.getClass()));
            m.putAll(c.serialize());
            return toYaml(m);
        }
        if (v instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(k, toYaml(x)));
            return out;
        }
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(toYaml(o));
            return out;
        }
        return v;
    }
}
