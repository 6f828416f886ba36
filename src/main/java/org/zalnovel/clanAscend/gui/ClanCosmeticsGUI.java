/*
 * Builds the clan cosmetics inventory menu for a player's clan, with items for tag colour, tag
 * format, glow effect and tag style. openCosmeticsGUI creates the inventory, then
 * loadItemsFromConfig walks four config sections and hands each entry to a per-type item builder,
 * which marks the clan's current choice as selected in the lore. Every cosmetic item carries two
 * persistent data tags, a type and a value, under the keys made in the constructor. The back
 * button and filler panes are added after the cosmetics, with the filler last so it only takes
 * empty slots.
 */
package org.zalnovel.clanAscend.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClanManager;
import org.zalnovel.clanAscend.managers.GUIConfig;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.Clan;

public class ClanCosmeticsGUI {

    private final ClanAscend plugin;
    private final ClanManager clanManager;
    private final LanguageManager lang;
    private final GUIConfig guiConfig;

    /**
     * Keys under which each cosmetic item stores its kind (color, format, glow or style) and the
     * value to apply; the back item and the filler panes get neither.
     */
    private final NamespacedKey cosmeticTypeKey;
    private final NamespacedKey cosmeticValueKey;

    /**
     * These maps turn a config entry key into a stored value: COLOR_MAP supplies a tag colour code
     * when the entry has no color_code, FORMAT_MAP gives the format code, and GRADIENT_MAP gives
     * the style value for a gradient entry, e.g. "gold" becomes "gradient_gold".
     */
    private static final Map<String, String> COLOR_MAP = new HashMap<>();
    private static final Map<String, String> FORMAT_MAP = new HashMap<>();
    private static final Map<String, String> GRADIENT_MAP = new HashMap<>();

    /**
     * Config key of the cycling style entry; the same text is stored as that entry's style value.
     */
    private static final String CYCLING_KEY = "cycling";

    static {
        COLOR_MAP.put("black", "&0");
        COLOR_MAP.put("dark_blue", "&1");
        COLOR_MAP.put("dark_green", "&2");
        COLOR_MAP.put("dark_aqua", "&3");
        COLOR_MAP.put("dark_red", "&4");
        COLOR_MAP.put("dark_purple", "&5");
        COLOR_MAP.put("gold", "&6");
        COLOR_MAP.put("gray", "&7");
        COLOR_MAP.put("dark_gray", "&8");
        COLOR_MAP.put("blue", "&9");
        COLOR_MAP.put("green", "&a");
        COLOR_MAP.put("aqua", "&b");
        COLOR_MAP.put("red", "&c");
        COLOR_MAP.put("light_purple", "&d");
        COLOR_MAP.put("yellow", "&e");
        COLOR_MAP.put("white", "&f");

        FORMAT_MAP.put("obfuscated", "&k");
        FORMAT_MAP.put("bold", "&l");
        FORMAT_MAP.put("strikethrough", "&m");
        FORMAT_MAP.put("underline", "&n");
        FORMAT_MAP.put("italic", "&o");
        FORMAT_MAP.put("reset", "&r");

        GRADIENT_MAP.put("black", "gradient_black");
        GRADIENT_MAP.put("dark_blue", "gradient_dark_blue");
        GRADIENT_MAP.put("dark_green", "gradient_dark_green");
        GRADIENT_MAP.put("dark_aqua", "gradient_dark_aqua");
        GRADIENT_MAP.put("dark_red", "gradient_dark_red");
        GRADIENT_MAP.put("dark_purple", "gradient_dark_purple");
        GRADIENT_MAP.put("gold", "gradient_gold");
        GRADIENT_MAP.put("gray", "gradient_gray");
        GRADIENT_MAP.put("dark_gray", "gradient_dark_gray");
        GRADIENT_MAP.put("blue", "gradient_blue");
        GRADIENT_MAP.put("green", "gradient_green");
        GRADIENT_MAP.put("aqua", "gradient_aqua");
        GRADIENT_MAP.put("red", "gradient_red");
        GRADIENT_MAP.put("light_purple", "gradient_light_purple");
        GRADIENT_MAP.put("yellow", "gradient_yellow");
        GRADIENT_MAP.put("white", "gradient_white");
    }

    public ClanCosmeticsGUI(ClanAscend plugin) {
        this.plugin = plugin;
        this.clanManager = plugin.getClanManager();
        this.lang = plugin.getLanguageManager();
        this.guiConfig = plugin.getGUIConfig();
        this.cosmeticTypeKey = new NamespacedKey(plugin, "cosmetic_type");
        this.cosmeticValueKey = new NamespacedKey(plugin, "cosmetic_value");
    }

    private Component color(String text) {
        return lang.toComponent(text);
    }

    /**
     * Replacements come in name/value pairs: ("clan", "Wolves") turns {clan} into Wolves. A
     * trailing unpaired name is ignored, and a missing language entry yields an empty string.
     */
    private String getFormatted(String path, String... replacements) {
        String message = lang.getRaw(path);
        if (message == null) return "";
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }
        return message;
    }

    /**
     * The single-space display name leaves the pane with an empty-looking label.
     */
    private ItemStack createFiller(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(color(" "));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Only empty slots are touched, so this must run after every real item is placed; the one
     * filler stack is passed to each empty slot.
     */
    private void fillInventory(Inventory inv, ItemStack filler) {
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }
    }

    // Places the item only if the slot lies inside the inventory; otherwise logs a warning.
    private void setSafeItem(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, item);
        } else {
            plugin.getLogger().warning("[ClanCosmeticsGUI] Slot " + slot + " is out of bounds for inventory size " + inv.getSize() + "!");
        }
    }

    /**
     * Players outside a clan get a message and no menu. The holder records the COSMETICS type and
     * the clan id, so the open inventory carries which menu and which clan it shows.
     */
    public void openCosmeticsGUI(Player player) {
        Clan clan = clanManager.getPlayerClan(player);
        if (clan == null) {
            lang.send(player, "clan.not_in_clan");
            return;
        }

        // Get storage size from config, defaulting to 54 (which is 6 rows)
        int size = guiConfig.getSize("cosmetics", 54);

        String title = getFormatted("gui.titles.cosmetics", "clan", clan.getName());
        Inventory gui = Bukkit.createInventory(
                new GUIHolder.ClanGuiHolder(GUIHolder.GuiType.COSMETICS, clan.getId()),
                size,
                color(title)
        );

        // Sections load in this order; an entry whose slot was already used by an earlier one
        // replaces it, and the back item placed next can replace either.
        loadItemsFromConfig(gui, clan, "cosmetics.items.tag_color", "tag_color");
        loadItemsFromConfig(gui, clan, "cosmetics.items.tag_format", "tag_format");
        loadItemsFromConfig(gui, clan, "cosmetics.items.glow_effect", "glow_effect");
        loadItemsFromConfig(gui, clan, "cosmetics.items.tag_style", "tag_style");

        // Back Item
        setSafeItem(gui, guiConfig.getSlot("cosmetics.items.back.slot", 49), createBackItem());

        if (guiConfig.isFillerEnabled("cosmetics")) {
            fillInventory(gui, createFiller(guiConfig.getFillerMaterial("cosmetics", Material.GRAY_STAINED_GLASS_PANE)));
        }

        player.openInventory(gui);
    }

    /**
     * Each child key of the section is one item; the key picks the colour, format, effect or style
     * and also names its language entry, e.g. key red under tag_color reads
     * gui.cosmetics.tag_color.red.name. A missing section adds nothing, and a type outside the
     * four cases places nothing.
     */
    private void loadItemsFromConfig(Inventory gui, Clan clan, String configPath, String type) {
        ConfigurationSection section = guiConfig.getSection(configPath);
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            ConfigurationSection itemSection = section.getConfigurationSection(key);
            if (itemSection == null) continue;

            // Entries without a slot read as -1 and are skipped; slots past the inventory size
            // reach setSafeItem and only log a warning.
            int slot = itemSection.getInt("slot", -1);
            if (slot < 0) continue;

            String materialName = itemSection.getString("material");
            // An absent, blank or unknown material name falls back to PAPER; letter case and
            // surrounding spaces are ignored.
            Material material = Material.PAPER;
            if (materialName != null && !materialName.isEmpty()) {
                try { material = Material.valueOf(materialName.toUpperCase().trim()); }
                catch (IllegalArgumentException ignored) {}
            }

            String langPath = "gui.cosmetics." + type + "." + key + ".name";

            switch (type) {
                case "tag_color" -> {
                    String colorCode = itemSection.getString("color_code");
                    // An explicit color_code wins; otherwise the key is looked up, and an unknown
                    // key falls back to &f.
                    if (colorCode == null) colorCode = COLOR_MAP.getOrDefault(key, "&f");
                    setSafeItem(gui, slot, createColorItem(clan, colorCode, material, langPath, key));
                }
                case "tag_format" -> {
                    // Format codes come only from the key; an unknown key gives the empty code,
                    // which the item builder treats as the no-format choice.
                    String formatCode = FORMAT_MAP.getOrDefault(key, "");
                    setSafeItem(gui, slot, createFormatItem(clan, formatCode, material, langPath, key));
                }
                case "glow_effect" -> setSafeItem(gui, slot, createGlowEffectItem(clan, key, material, langPath));
                case "tag_style" -> setSafeItem(gui, slot, createStyleItem(clan, key, material, langPath));
            }
        }
    }

    /**
     * The name and lore preview the colour by prefixing its code to the localised name.
     */
    private ItemStack createColorItem(Clan clan, String colorCode, Material material, String langPath, String configKey) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        String name = lang.getRaw(langPath);
        meta.displayName(color(colorCode + name));

        List<Component> lore = new ArrayList<>();
        lore.add(color(getFormatted("gui.cosmetics.tag_color.lore", "color", colorCode + name)));

        // A colour counts as selected only while the clan has no tag style or style "none", so
        // choosing a style removes the mark from every colour item.
        boolean colorActive = clan.getTagColor().equals(colorCode) && (clan.getTagStyle() == null || clan.getTagStyle().equals("none"));

        if (colorActive) {
            lore.add(color(lang.getRaw("gui.cosmetics.selected")));
        } else {
            lore.add(color(lang.getRaw("gui.cosmetics.click_to_select")));
        }
        meta.lore(lore);

        meta.getPersistentDataContainer().set(cosmeticTypeKey, PersistentDataType.STRING, "color");
        meta.getPersistentDataContainer().set(cosmeticValueKey, PersistentDataType.STRING, colorCode);

        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createFormatItem(Clan clan, String formatCode, Material material, String langPath, String configKey) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        String name = lang.getRaw(langPath);
        // The no-format item has no code to preview, so its name is shown in &7.
        meta.displayName(color((formatCode.isEmpty() ? "&7" : formatCode) + name));

        List<Component> lore = new ArrayList<>();
        lore.add(color(getFormatted("gui.cosmetics.tag_format.lore", "format", name)));

        // Using contains lets several format items show as selected at once: with tag format
        // "&l&o" both bold and italic are marked. The empty-code item is selected only when the
        // clan has no format at all.
        boolean isActive = !formatCode.isEmpty() && clan.getTagFormat().contains(formatCode);
        boolean isNone = formatCode.isEmpty() && clan.getTagFormat().isEmpty();

        if (isActive || isNone) {
            lore.add(color(lang.getRaw("gui.cosmetics.selected")));
        } else {
            lore.add(color(lang.getRaw("gui.cosmetics.click_to_select")));
        }
        meta.lore(lore);

        meta.getPersistentDataContainer().set(cosmeticTypeKey, PersistentDataType.STRING, "format");
        meta.getPersistentDataContainer().set(cosmeticValueKey, PersistentDataType.STRING, formatCode);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * The config key itself is the effect name, used both for the selected check and as the stored
     * value.
     */
    private ItemStack createGlowEffectItem(Clan clan, String effectName, Material material, String langPath) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        String name = lang.getRaw(langPath);
        meta.displayName(color(name));

        List<Component> lore = new ArrayList<>();
        lore.add(color(getFormatted("gui.cosmetics.glow_effect.lore", "effect", name)));

        if (clan.getGlowEffect().equals(effectName)) {
            lore.add(color(lang.getRaw("gui.cosmetics.selected")));
        } else {
            lore.add(color(lang.getRaw("gui.cosmetics.click_to_select")));
        }
        meta.lore(lore);

        meta.getPersistentDataContainer().set(cosmeticTypeKey, PersistentDataType.STRING, "glow");
        meta.getPersistentDataContainer().set(cosmeticValueKey, PersistentDataType.STRING, effectName);

        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createStyleItem(Clan clan, String styleKey, Material material, String langPath) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        String name = lang.getRaw(langPath);

        String displayColor;
        String styleValue;

        // Cycling and rainbow have fixed previews; any other key is treated as a gradient colour,
        // e.g. gold gives the prefix &#FFAA00 and value gradient_gold, while an unknown key gives
        // &7 and value none.
        if (styleKey.equals(CYCLING_KEY)) {
            displayColor = "&c&6&e&a&b&9&d";
            styleValue = "cycling";
        } else if (styleKey.equals("rainbow")) {
            displayColor = "&c&l";
            styleValue = "rainbow";
        } else {
            String hex = getGradientPreviewHex(styleKey);
            displayColor = (hex != null) ? "&" + hex : "&7";
            styleValue = GRADIENT_MAP.getOrDefault(styleKey, "none");
        }

        meta.displayName(color(displayColor + name));

        List<Component> lore = new ArrayList<>();
        lore.add(color(getFormatted("gui.cosmetics.tag_style.lore", "style", name)));

        // Comparing from styleValue means a null clan style cannot throw here; it just reads as
        // not selected.
        if (styleValue.equals(clan.getTagStyle())) {
            lore.add(color(lang.getRaw("gui.cosmetics.selected")));
        } else {
            lore.add(color(lang.getRaw("gui.cosmetics.click_to_select")));
        }
        meta.lore(lore);

        meta.getPersistentDataContainer().set(cosmeticTypeKey, PersistentDataType.STRING, "style");
        meta.getPersistentDataContainer().set(cosmeticValueKey, PersistentDataType.STRING, styleValue);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns a hex preview for the sixteen colour keys and the cycling key, and null for anything
     * else.
     */
    private String getGradientPreviewHex(String colorKey) {
        return switch (colorKey) {
            case "black" -> "#000000";
            case "dark_blue" -> "#0000AA";
            case "dark_green" -> "#00AA00";
            case "dark_aqua" -> "#00AAAA";
            case "dark_red" -> "#AA0000";
            case "dark_purple" -> "#AA00AA";
            case "gold" -> "#FFAA00";
            case "gray" -> "#AAAAAA";
            case "dark_gray" -> "#555555";
            case "blue" -> "#5555FF";
            case "green" -> "#55FF55";
            case "aqua" -> "#55FFFF";
            case "red" -> "#FF5555";
            case "light_purple" -> "#FF55FF";
            case "yellow" -> "#FFFF55";
            case "white" -> "#FFFFFF";
            case CYCLING_KEY -> "#FF5555";
            default -> null;
        };
    }

    /**
     * Material comes from config with ARROW as default; unlike cosmetic items it carries no
     * persistent data tags.
     */
    private ItemStack createBackItem() {
        ItemStack item = new ItemStack(guiConfig.getMaterial("cosmetics.items.back.material", Material.ARROW));
        ItemMeta meta = item.getItemMeta();
        meta.displayName(color(lang.getRaw("gui.common.back")));
        item.setItemMeta(meta);
        return item;
    }
}
