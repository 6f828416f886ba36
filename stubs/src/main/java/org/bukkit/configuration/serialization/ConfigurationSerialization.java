// Stand-in of the Paper API: rebuilds serialized objects by their "==" type key (the host's item stacks and metas).
package org.bukkit.configuration.serialization;

import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public final class ConfigurationSerialization {
    private ConfigurationSerialization() {
    }

    /** The "==" value written for a class: Bukkit writes ItemStack by class name and every meta as ItemMeta. */
    public static String getAlias(Class<?> type) {
        return ItemMeta.class.isAssignableFrom(type) ? "ItemMeta" : type.getName();
    }

    @SuppressWarnings("unchecked")
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Map<String, Object> map = (Map<String, Object>) args;
        return switch (String.valueOf(args.get("=="))) {
            case "org.bukkit.inventory.ItemStack" -> ItemStack.deserialize(map);
            case "ItemMeta" -> StandInItemMeta.deserialize(map);
            default -> throw new IllegalArgumentException("Specified class does not exist ('" + args.get("==") + "')");
        };
    }
}
