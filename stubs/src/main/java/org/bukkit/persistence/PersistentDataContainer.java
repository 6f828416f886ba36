// Stand-in of the Paper API: typed values stored under namespaced keys on an item.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
