// Stand-in of the Paper API: the host's item meta. Names and lore are kept as components and written as
// section-sign legacy text (with hex colours) when serialized; shulker boxes get the block-state variant.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInItemMeta implements ItemMeta {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00A7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private Component displayName;
    private List<Component> lore;
    private StandInDataContainer data = new StandInDataContainer();

    /** The meta a fresh stack of this type gets (null for air). */
    public static ItemMeta forType(Material type) {
        if (type.isAir()) return null;
        // Only shulker boxes get a block-state meta here, while Paper also gives one to other
        // block entities such as chests, and gives typed metas such as potion or book meta that
        // this stub never makes.
        return type.name().endsWith("SHULKER_BOX") ? new BlockState() : new StandInItemMeta();
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component name) { displayName = name; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() {
        return displayName == null && !hasLore() && data.values.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = new StandInDataContainer();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("meta-type", this instanceof BlockState ? "TILE_ENTITY" : "UNSPECIFIC");
        if (displayName != null) out.put("display-name", LEGACY.serialize(displayName));
        if (hasLore()) out.put("lore", new ArrayList<>(lore.stream().map(LEGACY::serialize).toList()));
        if (!data.values.isEmpty()) out.put("PublicBukkitValues", new LinkedHashMap<>(data.values));
        return out;
    }

    public static StandInItemMeta deserialize(Map<String, Object> args) {
        StandInItemMeta meta = "TILE_ENTITY".equals(args.get("meta-type")) ? new BlockState() : new StandInItemMeta();
        if (args.get("display-name") instanceof String name) meta.displayName = LEGACY.deserialize(name);
        if (args.get("lore") instanceof List<?> lines) {
            meta.lore = new ArrayList<>(lines.stream().map(l -> (Component) LEGACY.deserialize(String.valueOf(l))).toList());
        }
        if (args.get("PublicBukkitValues") instanceof Map<?, ?> values) {
            values.forEach((k, v) -> meta.data.values.put(k.toString(), v));
        }
        if (meta instanceof BlockState state && args.get("contents") instanceof List<?> items) {
            state.contents = items.toArray(new ItemStack[0]);
        }
        return meta;
    }

    // Equal when they serialize alike, so a meta read back from YAML or base64 matches the original.
    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && serialize().equals(m.serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    /** The meta of a shulker box: its contents, when it has any, are a copy of a 27-slot box. */
    public static class BlockState extends StandInItemMeta implements BlockStateMeta {
        private ItemStack[] contents;

        /** A snapshot: changes count once given back through setBlockState. */
        @Override
        public org.bukkit.block.BlockState getBlockState() {
            Box box = new Box();
            if (contents != null) box.inventory.setContents(contents);
            return box;
        }

        @Override
        public void setBlockState(org.bukkit.block.BlockState state) {
            // A state of any other block fails here with a ClassCastException, whereas Paper
            // rejects a state that does not match the item's material with an
            // IllegalArgumentException.
            contents = ((ShulkerBox) state).getInventory().getContents();
            for (int i = 0; i < contents.length; i++) if (contents[i] != null) contents[i] = contents[i].clone();
        }

        @Override
        public boolean isEmpty() { return super.isEmpty() && contents == null; }

        @Override
        public BlockState clone() {
            BlockState copy = (BlockState) super.clone();
            if (contents != null) copy.contents = Arrays.stream(contents).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
            return copy;
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> out = super.serialize();
            if (contents != null) out.put("contents", new ArrayList<>(Arrays.asList(contents)));
            return out;
        }
    }

    private static final class Box implements ShulkerBox {
        private final Inventory inventory = new StandInInventory(this, 27, null);

        @Override
        public Inventory getInventory() { return inventory; }
    }
}
