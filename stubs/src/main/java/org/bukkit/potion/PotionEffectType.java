// Stand-in of the Paper API: potion effect types, looked up by name for the console.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();

    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() { return name; }
}
