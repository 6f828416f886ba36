// Stand-in of the Paper API: a stack of one material with an optional meta; serializes as Bukkit does.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements ConfigurationSerializable, Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A meta that holds nothing counts as none, as on the server. */
    public boolean hasItemMeta() {
        return meta != null && !((StandInItemMeta) meta).isEmpty();
    }

    /** A copy: changes count only once given back through setItemMeta. Air has none. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandInItemMeta.forType(type);
    }

    /**
     * Always true here and keeps any meta; Bukkit returns false and keeps nothing when the meta
     * cannot apply to the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private ItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrNull());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        // Writes no "v" data-version entry, which Bukkit adds to every serialized stack.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        if (hasItemMeta()) out.put("meta", meta);
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack stack = new ItemStack(Material.valueOf((String) args.get("type")),
                args.get("amount") instanceof Number n ? n.intValue() : 1);
        if (args.get("meta") instanceof ItemMeta m) stack.setItemMeta(m);
        return stack;
    }
}
