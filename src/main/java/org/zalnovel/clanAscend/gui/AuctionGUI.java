/*
 * Builds and opens the auction house's chest inventories: a paged browse view with category
 * filters and navigation buttons, a buy confirmation, the player's own listings, a cancel
 * confirmation, a list of expired items and a view of a shulker box's contents. Each open method
 * reads its data from the auction manager and creates an inventory whose holder records the view
 * type, auction id, page and filter. It then places icons and buttons through setItem, pads empty
 * slots with filler and opens the inventory for the player. Slots, materials and most sizes come
 * from the GUI config with coded defaults, and button text comes from language keys whose
 * {placeholders} are replaced before conversion to components. Auction icons carry their auction
 * id in persistent data under one namespaced key, so a clicked icon can be mapped back to its
 * auction.
 */
package org.zalnovel.clanAscend.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.AuctionManager;
import org.zalnovel.clanAscend.managers.EconomyManager;
import org.zalnovel.clanAscend.managers.GUIConfig;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.AuctionCategory;
import org.zalnovel.clanAscend.objects.AuctionItem;

/**
 * All Auction House inventories.
 * <ul>
 *   <li>Browse      — 45 item slots + filter/nav row</li>
 *   <li>Confirm     — buy confirmation</li>
 *   <li>My Listings — player's active listings with remaining time</li>
 *   <li>Cancel Confirm — confirm removing a listing</li>
 *   <li>Expired     — claim back items</li>
 *   <li>Shulker Preview — inside contents</li>
 * </ul>
 */
public class AuctionGUI {

    private final ClanAscend plugin;
    private final AuctionManager auctionManager;
    private final EconomyManager economy;
    private final LanguageManager lang;
    private final GUIConfig guiConfig;
    /**
     * Key under which auction icons store their auction UUID as a string; buildListingItem and
     * buildDisplayItem both write it.
     */
    private final NamespacedKey auctionIdKey;

    /**
     * Item slots per page, filling slots 0-44 (five rows of nine) and leaving 45-53 of a 54-slot
     * inventory for the filter and navigation row. It also caps the expired view, which has no
     * paging.
     */
    private static final int ITEMS_PER_PAGE = 45;

    /**
     * Reads the managers from the plugin once, so the plugin must already hold its auction
     * manager, language manager and GUI config when this is built; the economy comes from the
     * auction manager, not the plugin.
     */
    public AuctionGUI(ClanAscend plugin) {
        this.plugin = plugin;
        this.auctionManager = plugin.getAuctionManager();
        this.economy = auctionManager.getEconomy();
        this.lang = plugin.getLanguageManager();
        this.guiConfig = plugin.getGUIConfig();
        this.auctionIdKey = new NamespacedKey(plugin, "ah_auction_id");
    }

    // -------------------------------------------------------------------------
    // Browse
    // -------------------------------------------------------------------------

    public void openBrowse(Player player, int page, AuctionCategory filter) {
        List<AuctionItem> items = auctionManager.getActiveAuctions(filter);
        // Rounds up and never drops below 1, so an empty market still shows page 1 of 1. Example:
        // 100 items give ceil(100 / 45.0) = 3 pages.
        int pages = Math.max(1, (int) Math.ceil(items.size() / (double) ITEMS_PER_PAGE));
        // Clamps the requested page into 0..pages-1, so with 3 pages a request for 7 becomes 2 and
        // a request for -1 becomes 0. The clamped value is what the title and holder receive.
        page = Math.max(0, Math.min(page, pages - 1));

        // Pages are 0-based internally but shown 1-based, so page 0 of 3 reads as 1 of 3.
        String title = lang.getRaw("ah.gui.browse_title")
                .replace("{page}", String.valueOf(page + 1))
                .replace("{total}", String.valueOf(pages));

        int guiSize = guiConfig.getSize("auction", 54);
        // The holder stores the clamped page and the active filter alongside the inventory; no
        // auction id applies to the whole browse view.
        Inventory inv = createInventory(AuctionGuiHolder.GuiType.BROWSE, null, page, filter, title, guiSize);

        // Page p shows list indices p*45 to p*45+44; on page 2 of 100 items that is indices 90-99
        // in slots 0-9, and the loop stops at the list's end.
        int start = page * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int idx = start + i;
            if (idx >= items.size()) break;
            setItem(inv, i, buildAuctionItem(items.get(idx)));
        }

        // Filter row (slots 45-48)
        setItem(inv, guiConfig.getSlot("auction.items.filter_all.slot", 45),
                createFilterButton(AuctionCategory.ALL, filter == AuctionCategory.ALL));
        // Each filter button receives a selected flag, which adds an extra "selected" line to its
        // lore only for the current filter.
        setItem(inv, guiConfig.getSlot("auction.items.filter_tools.slot", 46),
                createFilterButton(AuctionCategory.TOOLS_AND_WEAPONS, filter == AuctionCategory.TOOLS_AND_WEAPONS));
        setItem(inv, guiConfig.getSlot("auction.items.filter_blocks.slot", 47),
                createFilterButton(AuctionCategory.BLOCKS, filter == AuctionCategory.BLOCKS));
        setItem(inv, guiConfig.getSlot("auction.items.filter_misc.slot", 48),
                createFilterButton(AuctionCategory.CONSUMABLES_AND_MISC, filter == AuctionCategory.CONSUMABLES_AND_MISC));

        // Nav row
        setItem(inv, guiConfig.getSlot("auction.items.mine.slot", 49), createMineButton(player));
        // Both counts are read fresh each time the view opens; the expired count asks the manager
        // for the whole expired list and takes its size.
        setItem(inv, guiConfig.getSlot("auction.items.expired.slot", 50), createExpiredButton(player));
        // Previous and next are placed on every page, including the first and last, and have no
        // lore.
        setItem(inv, guiConfig.getSlot("auction.items.previous.slot", 51),
                createButton(guiConfig.getMaterial("auction.items.previous.material", Material.ARROW),
                        lang.getRaw("ah.gui.previous"), null));
        setItem(inv, guiConfig.getSlot("auction.items.close.slot", 52),
                createButton(guiConfig.getMaterial("auction.items.close.material", Material.BARRIER),
                        lang.getRaw("ah.gui.close"), null));
        setItem(inv, guiConfig.getSlot("auction.items.next.slot", 53),
                createButton(guiConfig.getMaterial("auction.items.next.material", Material.ARROW),
                        lang.getRaw("ah.gui.next"), null));

        // Filler runs after every icon and button so it only covers slots still empty; a
        // configured slot outside the inventory was already dropped by setItem.
        fillEmpty(inv, "auction");
        player.openInventory(inv);
    }

    // -------------------------------------------------------------------------
    // Confirm dialog
    // -------------------------------------------------------------------------

    public void openConfirm(Player player, UUID auctionId, int returnPage, AuctionCategory returnFilter) {
        AuctionItem auction = auctionManager.getAuction(auctionId);
        // When the manager has no auction for this id the inventory is closed instead of drawing a
        // dialog.
        if (auction == null) {
            player.closeInventory();
            return;
        }

        String title = lang.getRaw("ah.gui.confirm_title");
        // The return page and filter are not used for drawing; they only go into the holder
        // together with the auction id.
        Inventory inv = createInventory(AuctionGuiHolder.GuiType.CONFIRM, auctionId, returnPage, returnFilter,
                title, guiConfig.getSize("auction_confirm", 27));

        // Display item in the middle
        setItem(inv, guiConfig.getSlot("auction_confirm.items.info.slot", 13),
                buildDisplayItem(auction, "ah.gui.confirm.info_lore"));

        // The price is formatted once and substituted for {price} in the accept button's lore.
        String price = economy.format(auction.getPrice());

        setItem(inv, guiConfig.getSlot("auction_confirm.items.confirm.slot", 11), createButton(
                guiConfig.getMaterial("auction_confirm.items.confirm.material", Material.LIME_WOOL),
                lang.getRaw("ah.gui.confirm.accept.name"),
                replaceLines(lang.getList("ah.gui.confirm.accept.lore"), "price", price)));
        setItem(inv, guiConfig.getSlot("auction_confirm.items.cancel.slot", 15), createButton(
                guiConfig.getMaterial("auction_confirm.items.cancel.material", Material.RED_WOOL),
                lang.getRaw("ah.gui.confirm.cancel.name"),
                lang.getList("ah.gui.confirm.cancel.lore")));

        // Shulker preview option
        if (isShulker(auction.getItem())) {
            // The preview button appears only for shulker box items, so for other items this slot
            // is left to the filler.
            setItem(inv, guiConfig.getSlot("auction_confirm.items.preview.slot", 22), createButton(
                    guiConfig.getMaterial("auction_confirm.items.preview.material", Material.SHULKER_BOX),
                    lang.getRaw("ah.gui.confirm.preview.name"),
                    lang.getList("ah.gui.confirm.preview.lore")));
        }

        fillEmpty(inv, "auction_confirm");
        player.openInventory(inv);
    }

    // -------------------------------------------------------------------------
    // My Listings
    // -------------------------------------------------------------------------

    public void openMyListings(Player player, int page) {
        // Paging here matches the browse view: at least one page, and the requested page clamped
        // into range.
        List<AuctionItem> mine = auctionManager.getPlayerListings(player.getUniqueId());
        int pages = Math.max(1, (int) Math.ceil(mine.size() / (double) ITEMS_PER_PAGE));
        page = Math.max(0, Math.min(page, pages - 1));

        String title = lang.getRaw("ah.gui.my_title")
                .replace("{page}", String.valueOf(page + 1))
                .replace("{total}", String.valueOf(pages));
        // The holder's filter is fixed to ALL since this view has no filters.
        Inventory inv = createInventory(AuctionGuiHolder.GuiType.MY_LISTINGS, null, page, AuctionCategory.ALL,
                title, guiConfig.getSize("auction_mine", 54));

        int start = page * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int idx = start + i;
            if (idx >= mine.size()) break;
            // Listing icons show price and time left, but not the seller.
            setItem(inv, i, buildListingItem(mine.get(idx)));
        }

        setItem(inv, guiConfig.getSlot("auction_mine.items.previous.slot", 51),
                createButton(guiConfig.getMaterial("auction_mine.items.previous.material", Material.ARROW),
                        lang.getRaw("ah.gui.previous"), null));
        setItem(inv, guiConfig.getSlot("auction_mine.items.next.slot", 53),
                createButton(guiConfig.getMaterial("auction_mine.items.next.material", Material.ARROW),
                        lang.getRaw("ah.gui.next"), null));
        // This view has no filter, mine or expired buttons; back defaults to slot 49, where the
        // browse view puts its mine button.
        setItem(inv, guiConfig.getSlot("auction_mine.items.back.slot", 49),
                createButton(guiConfig.getMaterial("auction_mine.items.back.material", Material.ARROW),
                        lang.getRaw("ah.gui.back"), null));

        fillEmpty(inv, "auction_mine");
        player.openInventory(inv);
    }

    // -------------------------------------------------------------------------
    // Cancel confirm
    // -------------------------------------------------------------------------

    public void openCancelConfirm(Player player, UUID auctionId, int returnPage) {
        AuctionItem auction = auctionManager.getAuction(auctionId);
        if (auction == null) {
            player.closeInventory();
            return;
        }

        String title = lang.getRaw("ah.gui.cancel_title");
        // The holder keeps the return page and the fixed ALL filter together with the auction id
        // being cancelled.
        Inventory inv = createInventory(AuctionGuiHolder.GuiType.CANCEL_CONFIRM, auctionId, returnPage,
                AuctionCategory.ALL, title, guiConfig.getSize("auction_cancel_confirm", 27));

        setItem(inv, guiConfig.getSlot("auction_cancel_confirm.items.info.slot", 13),
                buildDisplayItem(auction, "ah.gui.cancel_confirm.info_lore"));
        setItem(inv, guiConfig.getSlot("auction_cancel_confirm.items.accept.slot", 11), createButton(
                guiConfig.getMaterial("auction_cancel_confirm.items.accept.material", Material.LIME_WOOL),
                lang.getRaw("ah.gui.cancel_confirm.accept.name"),
                lang.getList("ah.gui.cancel_confirm.accept.lore")));
        setItem(inv, guiConfig.getSlot("auction_cancel_confirm.items.cancel.slot", 15), createButton(
                guiConfig.getMaterial("auction_cancel_confirm.items.cancel.material", Material.RED_WOOL),
                lang.getRaw("ah.gui.cancel_confirm.cancel.name"),
                lang.getList("ah.gui.cancel_confirm.cancel.lore")));

        fillEmpty(inv, "auction_cancel_confirm");
        player.openInventory(inv);
    }

    // -------------------------------------------------------------------------
    // Expired
    // -------------------------------------------------------------------------

    public void openExpired(Player player) {
        // Expired items are not paged; the holder always records page 0.
        List<AuctionItem> expired = auctionManager.getExpiredFor(player.getUniqueId());

        String title = lang.getRaw("ah.gui.expired_title");
        Inventory inv = createInventory(AuctionGuiHolder.GuiType.EXPIRED, null, 0, AuctionCategory.ALL,
                title, guiConfig.getSize("auction_expired", 54));

        // With more than 45 expired items only the first 45 are drawn; the rest do not appear in
        // this view.
        for (int i = 0; i < Math.min(expired.size(), ITEMS_PER_PAGE); i++) {
            setItem(inv, i, buildListingItem(expired.get(i)));
        }

        setItem(inv, guiConfig.getSlot("auction_expired.items.claim_all.slot", 49),
                createButton(guiConfig.getMaterial("auction_expired.items.claim_all.material", Material.HOPPER),
                        lang.getRaw("ah.gui.claim_all"), lang.getList("ah.gui.claim_all_lore")));
        setItem(inv, guiConfig.getSlot("auction_expired.items.back.slot", 51),
                createButton(guiConfig.getMaterial("auction_expired.items.back.material", Material.ARROW),
                        lang.getRaw("ah.gui.back"), null));
        setItem(inv, guiConfig.getSlot("auction_expired.items.close.slot", 52),
                createButton(guiConfig.getMaterial("auction_expired.items.close.material", Material.BARRIER),
                        lang.getRaw("ah.gui.close"), null));

        fillEmpty(inv, "auction_expired");
        player.openInventory(inv);
    }

    // -------------------------------------------------------------------------
    // Shulker preview
    // -------------------------------------------------------------------------

    public void openShulkerPreview(Player player, UUID auctionId) {
        // Closes instead of drawing when the auction is gone or its item is not a shulker box.
        AuctionItem auction = auctionManager.getAuction(auctionId);
        if (auction == null) {
            player.closeInventory();
            return;
        }

        ItemStack item = auction.getItem();
        if (!isShulker(item)) {
            player.closeInventory();
            return;
        }

        String title = lang.getRaw("ah.gui.preview_title");
        // Size is fixed at 27 rather than read from config, matching the 27 slots of a shulker
        // box.
        Inventory inv = createInventory(AuctionGuiHolder.GuiType.PREVIEW, auctionId, 0, AuctionCategory.ALL, title, 27);

        BlockStateMeta bsm = (BlockStateMeta) item.getItemMeta();
        // The pattern match reads contents only when the block state really is a ShulkerBox;
        // otherwise the view opens with just the back button.
        if (bsm != null && bsm.getBlockState() instanceof ShulkerBox shulker) {
            ItemStack[] contents = shulker.getInventory().getContents();
            // Each non-null entry goes to the same index, so empty slots in the box stay empty
            // here, and at most 27 entries are copied.
            for (int i = 0; i < Math.min(contents.length, 27); i++) {
                if (contents[i] != null) setItem(inv, i, contents[i]);
            }
        }

        // The back button is placed only if its slot is still empty, so a box whose item occupies
        // that slot leaves the view without one. No filler is applied to this view.
        int backSlot = guiConfig.getSlot("auction_preview.items.back.slot", 26);
        if (inv.getItem(backSlot) == null) {
            setItem(inv, backSlot, createButton(
                    guiConfig.getMaterial("auction_preview.items.back.material", Material.ARROW),
                    lang.getRaw("ah.gui.back"), null));
        }
        player.openInventory(inv);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private Inventory createInventory(AuctionGuiHolder.GuiType type, UUID auctionId, int page,
                                      AuctionCategory filter, String rawTitle, int size) {
        // Every view goes through here, so the holder is how an open inventory carries its type,
        // auction id, page and filter.
        AuctionGuiHolder.AuctionHolder holder = new AuctionGuiHolder.AuctionHolder(type, auctionId, page, filter);
        // The raw title is turned into a component by the language manager, so its formatting
        // codes apply.
        return Bukkit.createInventory(holder, size, lang.toComponent(rawTitle));
    }

    private void setItem(Inventory inv, int slot, ItemStack item) {
        // Out-of-range slots are ignored, so a negative slot, or a configured slot beyond a
        // smaller configured size, hides that element instead of throwing.
        if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
    }

    private void fillEmpty(Inventory inv, String guiKey) {
        // Each view's filler can be switched off in config by its GUI key.
        if (!guiConfig.isFillerEnabled(guiKey)) return;
        ItemStack filler = new ItemStack(guiConfig.getFillerMaterial(guiKey, Material.GRAY_STAINED_GLASS_PANE));
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            // A one-space name replaces the material's default item name on the pane.
            meta.displayName(Component.text(" "));
            filler.setItemMeta(meta);
        }
        // One filler stack is built and passed to every empty slot.
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (inv.getItem(slot) == null) inv.setItem(slot, filler);
        }
    }

    private ItemStack createButton(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // With no meta the bare material is returned; a null or empty lore list leaves lore unset.
        if (meta != null) {
            meta.displayName(lang.toComponent(name));
            if (lore != null && !lore.isEmpty()) {
                List<Component> coloredLore = new ArrayList<>();
                for (String line : lore) coloredLore.add(lang.toComponent(line));
                meta.lore(coloredLore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createFilterButton(AuctionCategory category, boolean selected) {
        // These switch expressions have no default, so they must list every category; adding a
        // category requires a case in both.
        String categoryKey = switch (category) {
            case ALL -> "all";
            case TOOLS_AND_WEAPONS -> "tools";
            case BLOCKS -> "blocks";
            case CONSUMABLES_AND_MISC -> "misc";
        };
        // The config key is built from the short key, e.g. TOOLS_AND_WEAPONS reads
        // auction.items.filter_tools.material and falls back to IRON_SWORD.
        Material material = guiConfig.getMaterial("auction.items.filter_" + categoryKey + ".material",
                switch (category) {
                    case ALL -> Material.CHEST;
                    case TOOLS_AND_WEAPONS -> Material.IRON_SWORD;
                    case BLOCKS -> Material.GRASS_BLOCK;
                    case CONSUMABLES_AND_MISC -> Material.COOKED_BEEF;
                });

        // Copied into a new list before appending so the list returned by the language manager is
        // not changed.
        List<String> lore = new ArrayList<>(lang.getList("ah.gui.filters." + categoryKey + "_lore"));
        if (selected) {
            lore.add("");
            lore.add(lang.getRaw("ah.gui.filters.selected"));
        }
        return createButton(material, lang.getRaw("ah.gui.filters." + categoryKey), lore);
    }

    private ItemStack createMineButton(Player player) {
        // The name shows the number of the player's active listings in place of {count}.
        int count = auctionManager.countActive(player.getUniqueId());
        String name = lang.getRaw("ah.gui.mine").replace("{count}", String.valueOf(count));
        return createButton(guiConfig.getMaterial("auction.items.mine.material", Material.PLAYER_HEAD),
                name, lang.getList("ah.gui.mine_lore"));
    }

    private ItemStack createExpiredButton(Player player) {
        int count = auctionManager.getExpiredFor(player.getUniqueId()).size();
        String name = lang.getRaw("ah.gui.expired").replace("{count}", String.valueOf(count));
        return createButton(guiConfig.getMaterial("auction.items.expired.material", Material.HOPPER),
                name, lang.getList("ah.gui.expired_lore"));
    }

    /** Browse icon with seller, price, time left, and shulker hint where applicable. */
    private ItemStack buildAuctionItem(AuctionItem auction) {
        // Starts from the common display item, then for shulker boxes appends a blank line and the
        // hint after the existing lore.
        ItemStack display = buildDisplayItem(auction, "ah.gui.item_lore");
        if (isShulker(auction.getItem())) {
            ItemMeta meta = display.getItemMeta();
            // Keeps any lore already set by buildDisplayItem and adds to a copy.
            List<Component> lore = meta != null && meta.hasLore() ? new ArrayList<>(meta.lore()) : new ArrayList<>();
            lore.add(Component.empty());
            lore.add(lang.toComponent(lang.getRaw("ah.gui.shulker_hint")));
            meta.lore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }

    /** Listing icon in the "my listings"/"expired" view, with price and remaining time. */
    private ItemStack buildListingItem(AuctionItem auction) {
        // The item's own lore is kept first, followed by a blank separator line, and only then the
        // configured lines.
        ItemStack display = auction.getItem();
        ItemMeta meta = display.getItemMeta();
        List<Component> lore = new ArrayList<>();
        if (meta != null && meta.hasLore()) {
            lore.addAll(meta.lore());
            lore.add(Component.empty());
        }
        for (String line : lang.getList("ah.gui.mine_item_lore")) {
            // Price and time are recomputed for every configured line; an expired listing has a
            // negative remainder, which formatTimeLeft shows as 0m.
            String processed = line
                    .replace("{price}", economy.format(auction.getPrice()))
                    .replace("{time}", formatTimeLeft(auction.getExpiresAt() - System.currentTimeMillis()));
            lore.add(lang.toComponent(processed));
        }
        meta.lore(lore);
        // The auction id is stored so the icon can be traced back to its auction.
        meta.getPersistentDataContainer().set(auctionIdKey,
                PersistentDataType.STRING, auction.getId().toString());
        display.setItemMeta(meta);
        return display;
    }

    /** Common item display with seller/price/time for confirmation dialogs. */
    private ItemStack buildDisplayItem(AuctionItem auction, String loreConfigKey) {
        // Same layout as buildListingItem, but the lore key is chosen by the caller and {seller}
        // is also filled in.
        ItemStack display = auction.getItem();
        ItemMeta meta = display.getItemMeta();
        List<Component> lore = new ArrayList<>();
        if (meta != null && meta.hasLore()) {
            lore.addAll(meta.lore());
            lore.add(Component.empty());
        }
        for (String line : lang.getList(loreConfigKey)) {
            String processed = line
                    .replace("{seller}", auction.getSellerName())
                    .replace("{price}", economy.format(auction.getPrice()))
                    .replace("{time}", formatTimeLeft(auction.getExpiresAt() - System.currentTimeMillis()));
            lore.add(lang.toComponent(processed));
        }
        meta.lore(lore);
        meta.getPersistentDataContainer().set(auctionIdKey,
                PersistentDataType.STRING, auction.getId().toString());
        display.setItemMeta(meta);
        return display;
    }

    /**
     * Takes placeholder names and values in alternating pairs, e.g. ("price", "100") turns {price}
     * into 100 on every line. A trailing name without a value is skipped by the i + 1 bound.
     */
    private List<String> replaceLines(List<String> lines, String... pairs) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                line = line.replace("{" + pairs[i] + "}", pairs[i + 1]);
            }
            result.add(line);
        }
        return result;
    }

    private boolean isShulker(ItemStack item) {
        if (item == null) return false;
        // Matching the name suffix covers the plain SHULKER_BOX and every colored variant such as
        // RED_SHULKER_BOX.
        return item.getType().name().endsWith("SHULKER_BOX");
    }

    private String formatTimeLeft(long millis) {
        // Negative input is clamped to 0 and leftover seconds are dropped.
        long seconds = Math.max(0, millis / 1000);
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        // The largest nonzero unit decides the format, with lower units shown even when zero:
        // 90,061,000 ms is 90,061 s, giving 1 day, 1 hour, 1 minute, "1d 1h 1m"; two days and five
        // minutes gives "2d 0h 5m"; under a minute gives "0m".
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

}
