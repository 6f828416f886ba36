package org.zalnovel.clanAscend.gui;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.listeners.PendingChatAction;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.Clan;
import org.zalnovel.clanAscend.objects.ClanMember;
import org.zalnovel.clanAscend.utils.InventorySerializer;

/**
 * Routes clicks in the clan menus. Menus are recognised only by their GUIHolder.ClanGuiHolder, so
 * other plugins' inventories pass through untouched; every click in them is cancelled except in
 * the clan chest, whose contents are saved back to the clan on close.
 */
public class GUIListener implements Listener {

    private final ClanAscend plugin;
    private final LanguageManager lang;
    private final NamespacedKey cosmeticTypeKey;
    private final NamespacedKey cosmeticValueKey;

    public GUIListener(ClanAscend plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
        // The keys ClanCosmeticsGUI writes on its items.
        this.cosmeticTypeKey = new NamespacedKey(plugin, "cosmetic_type");
        this.cosmeticValueKey = new NamespacedKey(plugin, "cosmetic_value");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory inv = event.getInventory();
        if (!(inv.getHolder() instanceof GUIHolder.ClanGuiHolder holder)) return;
        if (holder.type() == GUIHolder.GuiType.CLAN_CHEST) return;
        // Cancelled before any slot check, including clicks in the player's own inventory, so no
        // item moves into or out of a menu.
        event.setCancelled(true);

        int slot = event.getRawSlot();
        ItemStack item = event.getCurrentItem();
        if (slot < 0 || slot >= inv.getSize() || item == null || item.getItemMeta() == null) return;
        // The clan may have been disbanded or renamed while the menu was open; the id still finds it.
        Clan clan = holder.clanId() == null ? null : plugin.getClanManager().getClan(holder.clanId());
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        ClanGUI gui = plugin.getClanGUI();

        if (holder.type() == GUIHolder.GuiType.COSMETICS) {
            if (slot == plugin.getGUIConfig().getSlot("cosmetics.items.back.slot", 49)) gui.openMainMenu(player);
            else if (clan != null) applyCosmetic(player, clan, data.get(cosmeticTypeKey, PersistentDataType.STRING),
                    data.get(cosmeticValueKey, PersistentDataType.STRING));
            return;
        }

        String button = data.get(gui.getButtonKey(), PersistentDataType.STRING);
        if (button == null) return;
        if (button.startsWith("clan:")) {
            Clan other = plugin.getClanManager().getClan(button.substring("clan:".length()));
            if (other != null) gui.openClanMembersView(player, other);
            return;
        }
        // Every other button acts on the clan the menu was opened for. Another clan's member list
        // has only Back, which leads any viewer to the clan list.
        if (holder.type() != GUIHolder.GuiType.CLAN_MEMBERS_VIEW
                && (clan == null || !clan.isMember(player.getUniqueId()))) {
            player.closeInventory();
            return;
        }
        if (button.startsWith("member:")) {
            gui.openMemberManage(player, clan, UUID.fromString(button.substring("member:".length())));
            return;
        }
        switch (button) {
            case "back" -> back(player, holder.type(), clan);
            case "members" -> gui.openMembers(player, clan);
            case "claims" -> gui.openClaims(player, clan);
            case "settings" -> {
                if (canManage(player, clan)) gui.openSettings(player, clan);
            }
            case "cosmetics" -> gui.openCosmetics(player);
            case "chest" -> gui.openClanChest(player);
            case "homes" -> gui.openHomes(player);
            case "clan_list" -> gui.openClanList(player);
            case "disband" -> gui.openConfirmDisband(player);
            // The rank rules live in /clan promote, demote and kick.
            case "promote", "demote", "kick" -> {
                ClanMember target = clan.getMember(UUID.fromString(holder.targetUuid()));
                player.closeInventory();
                if (target != null) player.performCommand("clan " + button + " " + target.getPlayerName());
            }
            case "description" -> ask(player, clan, PendingChatAction.SET_DESCRIPTION, "description");
            case "max_members" -> ask(player, clan, PendingChatAction.SET_MAX_MEMBERS, "max_members");
            case "name" -> ask(player, clan, PendingChatAction.SET_NAME, "name");
            case "change" -> ask(player, clan, PendingChatAction.SET_TAG, "tag");
            case "tag" -> gui.openChangeTag(player, clan);
            case "open" -> {
                if (!canManage(player, clan)) return;
                clan.setOpen(!clan.isOpen());
                plugin.getClanManager().saveClan(clan);
                gui.openSettings(player, clan);
            }
            case "confirm" -> {
                player.closeInventory();
                if (clan.isLeader(player.getUniqueId())) plugin.getClanManager().disbandClan(clan, player.getName());
            }
            case "cancel" -> player.closeInventory();
            case "teleport" -> {
                player.closeInventory();
                player.performCommand("clan home");
            }
            case "set" -> {
                player.closeInventory();
                player.performCommand("clan sethome");
            }
            default -> { }
        }
    }

    /** Writes the chest back to settings.clanChest, so it survives a restart. */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof GUIHolder.ClanGuiHolder holder)
                || holder.type() != GUIHolder.GuiType.CLAN_CHEST) return;
        Clan clan = plugin.getClanManager().getClan(holder.clanId());
        if (clan == null) return;
        clan.getSettings().put("clanChest", InventorySerializer.itemStackArrayToBase64(event.getInventory().getContents()));
        plugin.getClanManager().saveClan(clan);
    }

    /** Sub-menus go back to the menu they were opened from; the others to MAIN. */
    private void back(Player player, GUIHolder.GuiType type, Clan clan) {
        ClanGUI gui = plugin.getClanGUI();
        switch (type) {
            case MEMBER_MANAGE -> gui.openMembers(player, clan);
            case CHANGE_TAG -> gui.openSettings(player, clan);
            case CLAN_MEMBERS_VIEW -> gui.openClanList(player);
            default -> gui.openMainMenu(player);
        }
    }

    /** Settings and cosmetics change the whole clan, so they are for the leader and co-leaders. */
    private boolean canManage(Player player, Clan clan) {
        if (clan.isLeader(player.getUniqueId()) || clan.isCoLeader(player.getUniqueId())) return true;
        lang.send(player, "clan.no_permission");
        return false;
    }

    private void ask(Player player, Clan clan, PendingChatAction action, String key) {
        if (!canManage(player, clan)) return;
        player.closeInventory();
        plugin.setPendingChatAction(player.getUniqueId(), action);
        lang.send(player, "gui.chat.prompt." + key);
    }

    private void applyCosmetic(Player player, Clan clan, String type, String value) {
        if (type == null || value == null || !canManage(player, clan)) return;
        switch (type) {
            case "color" -> {
                // A style replaces the plain colour, so picking a colour drops the style.
                clan.setTagColor(value);
                clan.setTagStyle("none");
            }
            case "format" -> {
                // Formats toggle one by one; the empty "none" format clears them all.
                String format = clan.getTagFormat();
                if (value.isEmpty()) clan.setTagFormat("");
                else clan.setTagFormat(format.contains(value) ? format.replace(value, "") : format + value);
            }
            case "glow" -> clan.setGlowEffect(value);
            case "style" -> clan.setTagStyle(value);
            default -> { return; }
        }
        plugin.getClanManager().saveClan(clan);
        if (plugin.getClanTagListener() != null) plugin.getClanTagListener().updateAll();
        if (plugin.getGlowManager() != null) plugin.getGlowManager().refreshAll();
        plugin.getClanGUI().openCosmetics(player);
    }
}
