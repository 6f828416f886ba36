// Stand-in of the Paper API: an item's name, lore and persistent data; the host's one is standin.StandInItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends ConfigurationSerializable, Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
