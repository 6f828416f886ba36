/*
 * Builds and opens the clan menus. Each open method makes an inventory through create, whose
 * holder records the menu type, the clan id and an optional target, places its buttons and list
 * entries, then calls show to add filler and open it. Slots, materials, sizes and filler come from
 * GUIConfig with defaults given here; names and lore come from LanguageManager with placeholders
 * filled in. The clan chest differs: one inventory per clan, built from the clan's stored
 * settings, is kept in memory and opened for every member.
 */
package org.zalnovel.clanAscend.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.GUIConfig;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.Clan;
import org.zalnovel.clanAscend.objects.ClanMember;
import org.zalnovel.clanAscend.utils.InventorySerializer;

/**
 * Builds the clan menus, one per GUIHolder.GuiType. Each button carries its action name in its
 * persistent data under clan_button, so GUIListener routes clicks by what was clicked rather than
 * by slot numbers it would have to read from gui.yml a second time.
 */
public class ClanGUI {

    private final ClanAscend plugin;
    private final LanguageManager lang;
    private final GUIConfig guiConfig;
    /**
     * Cosmetics are handed to this separate menu class, made once here.
     */
    private final ClanCosmeticsGUI cosmeticsGUI;
    /**
     * Made once so the key that writes an action and the key that reads it are the same;
     * getButtonKey shares it.
     */
    private final NamespacedKey buttonKey;

    /**
     * One live chest inventory per clan id, so members who open it at the same time share the
     * same slots and cannot duplicate items by closing stale copies.
     */
    private final Map<String, Inventory> chests = new HashMap<>();

    // Lists fill slots 0-44, leaving the bottom row of a 54-slot menu for the back button.
    private static final int LIST_SLOTS = 45;

    public ClanGUI(ClanAscend plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
        this.guiConfig = plugin.getGUIConfig();
        this.cosmeticsGUI = new ClanCosmeticsGUI(plugin);
        this.buttonKey = new NamespacedKey(plugin, "clan_button");
    }

    public NamespacedKey getButtonKey() {
        return buttonKey;
    }

    public void openMainMenu(Player player) {
        // requireClan has already told the player when this is null.
        Clan clan = requireClan(player);
        if (clan == null) return;
        Map<String, String> ph = clanPlaceholders(clan);
        // 27 is only the fallback size; gui.yml may set another, and each slot number below is
        // likewise only a default.
        Inventory inv = create(GUIHolder.GuiType.MAIN, clan, null, 27, ph);
        button(inv, "main", "info", 4, Material.BOOK, ph);
        button(inv, "main", "members", 10, Material.PLAYER_HEAD, ph);
        button(inv, "main", "claims", 11, Material.GRASS_BLOCK, ph);
        button(inv, "main", "settings", 12, Material.COMPARATOR, ph);
        button(inv, "main", "cosmetics", 13, Material.NAME_TAG, ph);
        button(inv, "main", "chest", 14, Material.CHEST, ph);
        button(inv, "main", "homes", 15, Material.RED_BED, ph);
        button(inv, "main", "clan_list", 16, Material.WHITE_BANNER, ph);
        button(inv, "main", "disband", 22, Material.BARRIER, ph);
        show(player, inv, "main");
    }

    /**
     * The clan comes from the caller; no membership check is made here.
     */
    public void openMembers(Player player, Clan clan) {
        Inventory inv = create(GUIHolder.GuiType.MEMBERS, clan, null, 54, clanPlaceholders(clan));
        // true gives each head an action leading to the manage menu.
        memberHeads(inv, clan, "members", true);
        button(inv, "members", "back", 49, Material.ARROW, Map.of());
        show(player, inv, "members");
    }

    public void openMemberManage(Player player, Clan clan, UUID target) {
        ClanMember member = clan.getMember(target);
        // If the member is no longer in the clan, the member list opens instead.
        if (member == null) {
            openMembers(player, clan);
            return;
        }
        Map<String, String> ph = lang.placeholders("player", member.getPlayerName(), "role", clan.getMemberRole(target));
        // The target's UUID goes into the holder as a string so the manage buttons know whom they
        // act on.
        Inventory inv = create(GUIHolder.GuiType.MEMBER_MANAGE, clan, target.toString(), 27, ph);
        button(inv, "member_manage", "promote", 11, Material.LIME_DYE, ph);
        button(inv, "member_manage", "demote", 13, Material.GRAY_DYE, ph);
        button(inv, "member_manage", "kick", 15, Material.BARRIER, ph);
        button(inv, "member_manage", "back", 22, Material.ARROW, Map.of());
        show(player, inv, "member_manage");
    }

    public void openClaims(Player player, Clan clan) {
        Inventory inv = create(GUIHolder.GuiType.CLAIMS, clan, null, 54, clanPlaceholders(clan));
        // A null ClaimManager, meaning claims are off, shows an empty list.
        List<String> claims = plugin.getClaimManager() == null ? List.of() : plugin.getClaimManager().getClaims(clan.getId());
        Material material = guiConfig.getMaterial("claims.items.claim.material", Material.FILLED_MAP);
        // At most 45 claims are shown; the rest are left out.
        for (int i = 0; i < Math.min(claims.size(), LIST_SLOTS); i++) {
            // Entries are stored as "world,x,z".
            String[] parts = claims.get(i).split(",");
            // Entries with fewer than three parts are skipped, leaving their slot to the filler;
            // "world,10,-4" fills world, x 10 and z -4.
            if (parts.length < 3) continue;
            Map<String, String> ph = lang.placeholders("world", parts[0], "x", parts[1], "z", parts[2]);
            // A null action makes claim entries display only.
            setItem(inv, i, createButton(material, text("gui.claims.claim.name", ph), lines("gui.claims.claim.lore", ph), null));
        }
        button(inv, "claims", "back", 49, Material.ARROW, Map.of());
        show(player, inv, "claims");
    }

    public void openSettings(Player player, Clan clan) {
        Map<String, String> ph = clanPlaceholders(clan);
        // The open or closed text is added to the shared map before the title and buttons use it.
        ph.put("state", text(clan.isOpen() ? "gui.settings.state_open" : "gui.settings.state_closed", Map.of()));
        Inventory inv = create(GUIHolder.GuiType.SETTINGS, clan, null, 27, ph);
        button(inv, "settings", "description", 10, Material.WRITABLE_BOOK, ph);
        button(inv, "settings", "max_members", 11, Material.PLAYER_HEAD, ph);
        button(inv, "settings", "name", 12, Material.OAK_SIGN, ph);
        button(inv, "settings", "tag", 14, Material.NAME_TAG, ph);
        button(inv, "settings", "open", 16, Material.OAK_DOOR, ph);
        button(inv, "settings", "back", 22, Material.ARROW, Map.of());
        show(player, inv, "settings");
    }

    public void openChangeTag(Player player, Clan clan) {
        Map<String, String> ph = clanPlaceholders(clan);
        Inventory inv = create(GUIHolder.GuiType.CHANGE_TAG, clan, null, 27, ph);
        button(inv, "change_tag", "current", 11, Material.NAME_TAG, ph);
        button(inv, "change_tag", "change", 15, Material.ANVIL, ph);
        button(inv, "change_tag", "back", 22, Material.ARROW, Map.of());
        show(player, inv, "change_tag");
    }

    /**
     * The chest is loaded from settings.clanChest on first open and kept in memory; GUIListener
     * writes it back on every close.
     */
    public void openClanChest(Player player) {
        // The chest is off unless the config turns it on.
        if (!plugin.getConfig().getBoolean("clan-chest.enabled", false)) {
            lang.send(player, "clan.chest.disabled");
            return;
        }
        Clan clan = requireClan(player);
        if (clan == null) return;
        // Later opens reuse the cached inventory as it stands, with whatever members have changed
        // in it since.
        Inventory inv = chests.get(clan.getId());
        if (inv == null) {
            inv = create(GUIHolder.GuiType.CLAN_CHEST, clan, null, 27, clanPlaceholders(clan));
            // No stored data, or a value that is not a string, leaves the chest empty.
            if (clan.getSettings().get("clanChest") instanceof String data) {
                try {
                    ItemStack[] items = InventorySerializer.itemStackArrayFromBase64(data);
                    // Only as many items as fit are placed; e.g. 54 stored items in a 27-slot
                    // chest keep the first 27.
                    for (int i = 0; i < Math.min(items.length, inv.getSize()); i++) inv.setItem(i, items[i]);
                } catch (IOException e) {
                    // Not opened, so the empty inventory can never be saved over the stored items.
                    plugin.getLogger().severe("Could not read the chest of clan " + clan.getName() + ": " + e.getMessage());
                    return;
                }
            }
            // Cached only after a successful read.
            chests.put(clan.getId(), inv);
        }
        // Opened directly instead of through show, so no filler panes are placed into the chest's
        // empty slots.
        player.openInventory(inv);
    }

    public void openConfirmDisband(Player player) {
        Clan clan = requireClan(player);
        if (clan == null) return;
        // Checked here too, so every path to this menu needs the leader.
        if (!clan.isLeader(player.getUniqueId())) {
            lang.send(player, "clan.not_leader");
            return;
        }
        Map<String, String> ph = clanPlaceholders(clan);
        Inventory inv = create(GUIHolder.GuiType.CONFIRM_DISBAND, clan, null, 27, ph);
        button(inv, "confirm_disband", "confirm", 11, Material.LIME_WOOL, ph);
        button(inv, "confirm_disband", "cancel", 15, Material.RED_WOOL, ph);
        show(player, inv, "confirm_disband");
    }

    public void openClanList(Player player) {
        Clan own = plugin.getClanManager().getPlayerClan(player);
        // A player without a clan gives a null clan, and the holder then gets a null clan id.
        Inventory inv = create(GUIHolder.GuiType.CLAN_LIST, own, null, 54, Map.of());
        Material material = guiConfig.getMaterial("clan_list.items.clan.material", Material.WHITE_BANNER);
        // Entries follow the map's iteration order, capped at 45; each carries "clan:" plus the
        // clan id as its action.
        List<Clan> clans = new ArrayList<>(plugin.getClanManager().getAllClans().values());
        for (int i = 0; i < Math.min(clans.size(), LIST_SLOTS); i++) {
            Clan clan = clans.get(i);
            Map<String, String> ph = clanPlaceholders(clan);
            setItem(inv, i, createButton(material, text("gui.clan_list.clan.name", ph),
                    lines("gui.clan_list.clan.lore", ph), "clan:" + clan.getId()));
        }
        button(inv, "clan_list", "back", 49, Material.ARROW, Map.of());
        show(player, inv, "clan_list");
    }

    public void openClanMembersView(Player player, Clan clan) {
        Inventory inv = create(GUIHolder.GuiType.CLAN_MEMBERS_VIEW, clan, null, 54, clanPlaceholders(clan));
        // false leaves the heads without an action.
        memberHeads(inv, clan, "clan_members_view", false);
        button(inv, "clan_members_view", "back", 49, Material.ARROW, Map.of());
        show(player, inv, "clan_members_view");
    }

    public void openCosmetics(Player player) {
        // Gated by the plugin-wide cosmetics switch before handing over to ClanCosmeticsGUI.
        if (!plugin.isCosmeticsEnabled()) {
            lang.send(player, "gui.cosmetics.disabled");
            return;
        }
        cosmeticsGUI.openCosmeticsGUI(player);
    }

    public void openHomes(Player player) {
        Clan clan = requireClan(player);
        if (clan == null) return;
        Map<String, String> ph = clanPlaceholders(clan);
        // A stored home in "world" at x 100.6, y 64.0, z -20.4 reads "world 101, 64, -20"; without
        // a home map the gui.homes.not_set text is used.
        ph.put("home", clan.getSettings().get("home") instanceof Map<?, ?> home
                ? home.get("world") + " " + Math.round(num(home.get("x"))) + ", " + Math.round(num(home.get("y"))) + ", " + Math.round(num(home.get("z")))
                : text("gui.homes.not_set", Map.of()));
        Inventory inv = create(GUIHolder.GuiType.HOMES, clan, null, 27, ph);
        button(inv, "homes", "teleport", 11, Material.ENDER_PEARL, ph);
        button(inv, "homes", "set", 15, Material.RED_BED, ph);
        button(inv, "homes", "back", 22, Material.ARROW, Map.of());
        show(player, inv, "homes");
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private Clan requireClan(Player player) {
        // The player is told here and null is returned, so callers only need to return.
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) lang.send(player, "clan.not_in_clan");
        return clan;
    }

    /** The gui.yml section and the title key are both the type's name in lower case. */
    private Inventory create(GUIHolder.GuiType type, Clan clan, String target, int defSize, Map<String, String> ph) {
        // MEMBER_MANAGE becomes member_manage, giving the gui.yml section for the size and the key
        // gui.titles.member_manage for the title.
        String menu = type.name().toLowerCase();
        // With no clan the holder carries a null clan id.
        GUIHolder.ClanGuiHolder holder = new GUIHolder.ClanGuiHolder(type, clan == null ? null : clan.getId(), target);
        return Bukkit.createInventory(holder, guiConfig.getSize(menu, defSize), lang.toComponent(text("gui.titles." + menu, ph)));
    }

    /** A head per member; MEMBERS heads lead to MEMBER_MANAGE, the read-only view's heads to nothing. */
    private void memberHeads(Inventory inv, Clan clan, String menu, boolean manageable) {
        // One material for every head in the menu, read from <menu>.items.member.material.
        Material material = guiConfig.getMaterial(menu + ".items.member.material", Material.PLAYER_HEAD);
        List<ClanMember> members = clan.getMembers();
        for (int i = 0; i < Math.min(members.size(), LIST_SLOTS); i++) {
            ClanMember member = members.get(i);
            // Each head gets its own name, role, kills and deaths placeholders.
            Map<String, String> ph = lang.placeholders("player", String.valueOf(member.getPlayerName()),
                    "role", clan.getMemberRole(member.getPlayerUUID()),
                    "kills", String.valueOf(member.getKills()), "deaths", String.valueOf(member.getDeaths()));
            // Manageable heads carry "member:" plus the UUID as their action; others carry none.
            setItem(inv, i, createButton(material, text("gui." + menu + ".member.name", ph),
                    lines("gui." + menu + ".member.lore", ph), manageable ? "member:" + member.getPlayerUUID() : null));
        }
    }

    /** Slot and material from gui.yml <menu>.items.<key>, name and lore from gui.<menu>.<key>. */
    private void button(Inventory inv, String menu, String key, int defSlot, Material defMaterial, Map<String, String> ph) {
        // Example: menu main and key info read main.items.info.slot and main.items.info.material,
        // with name and lore from gui.main.info.name and gui.main.info.lore.
        String path = menu + ".items." + key;
        String langPath = "gui." + menu + "." + key;
        // The back buttons share one name.
        String name = key.equals("back") ? text("gui.common.back", ph) : text(langPath + ".name", ph);
        setItem(inv, guiConfig.getSlot(path + ".slot", defSlot),
                createButton(guiConfig.getMaterial(path + ".material", defMaterial), name, lines(langPath + ".lore", ph), key));
    }

    /**
     * The placeholder set shared by every menu that shows a whole clan.
     */
    private Map<String, String> clanPlaceholders(Clan clan) {
        return lang.placeholders("clan", clan.getName(), "tag", clan.getTag(),
                "leader", Objects.requireNonNullElse(clan.getLeaderName(), "Unknown"), "description", clan.getDescription(),
                "members", String.valueOf(clan.getMemberCount()), "max", String.valueOf(clan.getMaxMembers()),
                "power", String.valueOf(clan.getPower()), "max_power", String.valueOf(clan.getMaxPower()),
                "level", String.valueOf(clan.getLevel()), "claims", String.valueOf(clan.getClaimCount()));
    }

    /** A missing key shows its path, as LanguageManager.send does, so the gap is visible. */
    private String text(String path, Map<String, String> ph) {
        // e.g. a missing gui.titles.homes makes the title read "gui.titles.homes".
        String raw = lang.getRaw(path);
        return lang.replacePlaceholders(raw == null ? path : raw, ph);
    }

    private List<String> lines(String path, Map<String, String> ph) {
        List<String> result = new ArrayList<>();
        // Each lore line gets its placeholders filled separately.
        for (String line : lang.getList(path)) result.add(lang.replacePlaceholders(line, ph));
        return result;
    }

    private static double num(Object value) {
        // Missing or non-numeric values read as 0.
        return value instanceof Number n ? n.doubleValue() : 0;
    }

    private void setItem(Inventory inv, int slot, ItemStack item) {
        // Slots outside the inventory are skipped, as in the auction menus.
        if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
    }

    private void show(Player player, Inventory inv, String menu) {
        // Runs after every button is placed, because the filler only goes into empty slots.
        if (guiConfig.isFillerEnabled(menu)) {
            // The filler is a button with a blank name and no stored action.
            ItemStack filler = createButton(guiConfig.getFillerMaterial(menu, Material.GRAY_STAINED_GLASS_PANE), " ", null, null);
            for (int slot = 0; slot < inv.getSize(); slot++) {
                if (inv.getItem(slot) == null) inv.setItem(slot, filler);
            }
        }
        player.openInventory(inv);
    }

    private ItemStack createButton(Material material, String name, List<String> lore, String action) {
        // Materials without item meta, such as air, are returned bare.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(lang.toComponent(name));
            // Lore is only set when there are lines, leaving the item's own lore otherwise.
            if (lore != null && !lore.isEmpty()) meta.lore(lore.stream().map(lang::toComponent).toList());
            // A null action stores no key, which is how display-only items are made.
            if (action != null) meta.getPersistentDataContainer().set(buttonKey, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }
}
