// Stand-in of the Paper API: a namespaced key ("plugin:key"), as used for persistent data.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * There is no format check here, whereas Bukkit throws IllegalArgumentException for an invalid
     * namespace or key.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() { return namespace + ":" + key; }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && toString().equals(k.toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
