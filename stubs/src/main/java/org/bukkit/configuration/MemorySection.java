// Stand-in of the Paper API: Bukkit's in-memory configuration section (dotted paths, defaults of the root).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    /** Used on the root only: where paths absent here are looked up (as Bukkit's setDefaults). */
    protected ConfigurationSection defaults;

    protected MemorySection() {
        root = this;
        fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Whether the defaults count as set (FileConfiguration answers from its options). */
    protected boolean copyDefaults() {
        return false;
    }

    private Object getDefault(String path) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** The section holding the last key of the path; intermediate sections are made when asked. */
    private MemorySection parentOf(String path, boolean create) {
        MemorySection s = this;
        int start = 0, dot;
        // The separator here is always '.', while Bukkit reads it from the root's options ('.' by
        // default), so a key that holds a dot is always split into sections here.
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            if (s.map.get(key) instanceof MemorySection next) {
                s = next;
            } else if (create) {
                MemorySection made = new MemorySection(s, key);
                s.map.put(key, made);
                s = made;
            } else {
                return null;
            }
            start = dot + 1;
        }
        return s;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (root.copyDefaults() && root.defaults != null) {
            ConfigurationSection d = fullPath.isEmpty() ? root.defaults : root.defaults.getConfigurationSection(fullPath);
            if (d != null) out.putAll(d.getValues(deep));
        }
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        map.forEach((k, v) -> {
            out.put(prefix + k, v);
            if (deep && v instanceof MemorySection s) s.collect(out, prefix + k + ".", true);
        });
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = parentOf(path, false);
        Object v = s == null ? null : s.map.get(lastKey(path));
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = parentOf(path, value != null);
        if (s == null) return;
        if (value == null) s.map.remove(lastKey(path));
        else s.map.put(lastKey(path), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = parentOf(path, true);
        MemorySection s = new MemorySection(parent, lastKey(path));
        parent.map.put(lastKey(path), s);
        return s;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }


    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }


    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        // As Bukkit: strings and boxed primitives are kept (as text), anything else is dropped.
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        // As Bukkit: a section present only in the defaults is made here, reading through to them.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack i ? i : null;
    }
}
