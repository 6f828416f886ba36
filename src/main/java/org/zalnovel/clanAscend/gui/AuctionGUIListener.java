/*
 * Handles clicks in the auction screens. It recognises them by their AuctionHolder, cancels every
 * click in them, and sends it to one handler per screen type. Each handler reads its button slots
 * from GUIConfig, with built-in defaults, and acts through the AuctionManager's GUI, economy and
 * message calls. A listing icon in slots 0–44 is resolved to its auction through a UUID string
 * stored in the item's persistent data. The holder's page and filter travel into the next screen,
 * so confirm and cancel screens can return the player to the view they came from.
 */
package org.zalnovel.clanAscend.gui;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.AuctionManager;
import org.zalnovel.clanAscend.managers.GUIConfig;
import org.zalnovel.clanAscend.objects.AuctionCategory;
import org.zalnovel.clanAscend.objects.AuctionItem;

public class AuctionGUIListener implements Listener {
    private final ClanAscend plugin;
    private final AuctionManager auctionManager;
    private final GUIConfig guiConfig;
    private final NamespacedKey auctionIdKey;

    public AuctionGUIListener(ClanAscend plugin) {
        this.plugin = plugin;
        this.auctionManager = plugin.getAuctionManager();
        this.guiConfig = plugin.getGUIConfig();
        // getAuction reads listing ids from item data under this key, so only icons tagged with it
        // resolve to an auction.
        this.auctionIdKey = new NamespacedKey(plugin, "ah_auction_id");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by any non-player HumanEntity are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory inv = event.getInventory();
        // The holder type is the only test for an auction screen. Every other inventory passes
        // through untouched.
        if (!(inv.getHolder() instanceof AuctionGuiHolder.AuctionHolder h)) return;
        // Cancelling before the slot check means clicks in the player's own inventory below the
        // window are blocked too, so no item can be moved while an auction screen is open.
        event.setCancelled(true);

        int slot = event.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's inventory, and
        // negative values are clicks outside the window. Both stop here, already cancelled.
        if (slot < 0 || slot >= inv.getSize()) return;

        // All six GuiType values have a branch, so no default is needed.
        switch (h.type()) {
            case BROWSE -> handleBrowse(player, h, slot, event);
            case CONFIRM -> handleConfirm(player, h, slot);
            case MY_LISTINGS -> handleMyListings(player, h, slot, event);
            case CANCEL_CONFIRM -> handleCancelConfirm(player, h, slot);
            case EXPIRED -> handleExpired(player, slot, event);
            case PREVIEW -> handlePreview(player, h, slot);
        }
    }

    private void handleBrowse(Player player, AuctionGuiHolder.AuctionHolder h, int slot, InventoryClickEvent event) {
        // Slots are read from config on every click. With the defaults, the controls fill the
        // bottom row 45–53 and listings fill rows 0–44. Buttons are tested before the listing
        // range, so a button configured inside 0–44 wins over the listing under it.
        int slotAll = guiConfig.getSlot("auction.items.filter_all.slot", 45);
        int slotTools = guiConfig.getSlot("auction.items.filter_tools.slot", 46);
        int slotBlocks = guiConfig.getSlot("auction.items.filter_blocks.slot", 47);
        int slotMisc = guiConfig.getSlot("auction.items.filter_misc.slot", 48);
        int slotMine = guiConfig.getSlot("auction.items.mine.slot", 49);
        int slotExpired = guiConfig.getSlot("auction.items.expired.slot", 50);
        int slotPrev = guiConfig.getSlot("auction.items.previous.slot", 51);
        int slotClose = guiConfig.getSlot("auction.items.close.slot", 52);
        int slotNext = guiConfig.getSlot("auction.items.next.slot", 53);

        if (slot == slotAll) {
            auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.ALL);
        } else if (slot == slotTools) {
            auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.TOOLS_AND_WEAPONS);
        } else if (slot == slotBlocks) {
            auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.BLOCKS);
        } else if (slot == slotMisc) {
            auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.CONSUMABLES_AND_MISC);
        } else if (slot == slotMine) {
            auctionManager.getGUI().openMyListings(player, 0);
        } else if (slot == slotExpired) {
            auctionManager.getGUI().openExpired(player);
        } else if (slot == slotPrev) {
            // Math.max keeps the page at zero or above: on page 0, "previous" reopens page 0.
            // "Next" adds one with no upper bound applied here.
            auctionManager.getGUI().openBrowse(player, Math.max(0, h.page() - 1), h.filter());
        } else if (slot == slotClose) {
            player.closeInventory();
        } else if (slot == slotNext) {
            auctionManager.getGUI().openBrowse(player, h.page() + 1, h.filter());
        } else if (slot >= 0 && slot < 45) {
            AuctionItem auction = getAuction(eventItem(event));
            if (auction != null) {
                // Matching the material name's suffix catches every colour of shulker box, for
                // example RED_SHULKER_BOX as well as SHULKER_BOX.
                boolean isShulker = auction.getItem().getType().name().endsWith("SHULKER_BOX");
                // Only a shift-click on a shulker opens the preview. Any other click opens the
                // purchase confirmation, carrying the current page and filter.
                if (isShulker && (event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT)) {
                    auctionManager.getGUI().openShulkerPreview(player, auction.getId());
                } else {
                    auctionManager.getGUI().openConfirm(player, auction.getId(), h.page(), h.filter());
                }
            }
        }
    }

    private void handleConfirm(Player player, AuctionGuiHolder.AuctionHolder h, int slot) {
        int slotConfirm = guiConfig.getSlot("auction_confirm.items.confirm.slot", 11);
        int slotCancel = guiConfig.getSlot("auction_confirm.items.cancel.slot", 15);
        int slotPreview = guiConfig.getSlot("auction_confirm.items.preview.slot", 22);
        int slotInfo = guiConfig.getSlot("auction_confirm.items.info.slot", 13);

        if (slot == slotConfirm) {
            // Name and price are captured before buyItem, so the success message shows the listing
            // as it was when clicked. If the listing is already gone, the name stays "?" and the
            // price is formatted from 0.0.
            String itemName = "?";
            String priceStr;
            AuctionItem auctionItem = auctionManager.getAuction(h.auctionId());
            if (auctionItem != null) {
                itemName = AuctionItem.getItemName(auctionItem.getItem());
                priceStr = auctionManager.getEconomy().format(auctionItem.getPrice());
            } else {
                priceStr = auctionManager.getEconomy().format(0.0);
            }
            // Each result maps to one message key. SUCCESS also closes the window, and any result
            // without its own case reports "transaction_failed".
            AuctionManager.BuyResult result = auctionManager.buyItem(player, h.auctionId());
            switch (result) {
                case SUCCESS -> { player.closeInventory(); auctionManager.sendMessage(player, "bought", "item", itemName, "price", priceStr); }
                case OWN_ITEM -> auctionManager.sendMessage(player, "own_item");
                case EXPIRED -> auctionManager.sendMessage(player, "expired_alert");
                case NOT_FOUND -> auctionManager.sendMessage(player, "not_found");
                case NOT_ACTIVE -> auctionManager.sendMessage(player, "not_active");
                case INSUFFICIENT_FUNDS -> auctionManager.sendMessage(player, "no_money", "price", priceStr);
                case INVENTORY_FULL -> auctionManager.sendMessage(player, "inv_full");
                case NO_ECONOMY -> auctionManager.sendMessage(player, "economy_required");
                default -> auctionManager.sendMessage(player, "transaction_failed");
            }
            // Every failed purchase sends the player back to the browse page and filter they
            // bought from.
            if (result != AuctionManager.BuyResult.SUCCESS) {
                auctionManager.getGUI().openBrowse(player, h.page(), h.filter());
            }
        } else if (slot == slotCancel) {
            auctionManager.getGUI().openBrowse(player, h.page(), h.filter());
        } else if (slot == slotPreview || slot == slotInfo) {
            AuctionItem auction = auctionManager.getAuction(h.auctionId());
            if (auction != null && auction.getItem().getType().name().endsWith("SHULKER_BOX")) {
                auctionManager.getGUI().openShulkerPreview(player, auction.getId());
            }
        }
    }

    private void handleMyListings(Player player, AuctionGuiHolder.AuctionHolder h, int slot, InventoryClickEvent event) {
        int slotBack = guiConfig.getSlot("auction_mine.items.back.slot", 49);
        int slotPrev = guiConfig.getSlot("auction_mine.items.previous.slot", 51);
        int slotNext = guiConfig.getSlot("auction_mine.items.next.slot", 53);

        // Back always lands on page 0 of ALL, not on an earlier browse position, because this
        // holder keeps no filter from before.
        if (slot == slotBack) {
            auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.ALL);
        } else if (slot == slotPrev) {
            auctionManager.getGUI().openMyListings(player, Math.max(0, h.page() - 1));
        } else if (slot == slotNext) {
            auctionManager.getGUI().openMyListings(player, h.page() + 1);
        } else if (slot >= 0 && slot < 45) {
            // Clicking one of the player's own listings opens the cancel confirmation, remembering
            // the current listings page.
            AuctionItem auction = getAuction(eventItem(event));
            if (auction != null) {
                auctionManager.getGUI().openCancelConfirm(player, auction.getId(), h.page());
            }
        }
    }

    private void handleCancelConfirm(Player player, AuctionGuiHolder.AuctionHolder h, int slot) {
        int slotAccept = guiConfig.getSlot("auction_cancel_confirm.items.accept.slot", 11);
        int slotCancelBtn = guiConfig.getSlot("auction_cancel_confirm.items.cancel.slot", 15);

        if (slot == slotAccept) {
            // Looked up before cancelListing, which removes the listing on success.
            AuctionItem auctionItem = auctionManager.getAuction(h.auctionId());
            AuctionManager.CancelResult result = auctionManager.cancelListing(player, h.auctionId());
            switch (result) {
                case SUCCESS -> {
                    String itemName = auctionItem != null ? AuctionItem.getItemName(auctionItem.getItem()) : "?";
                    auctionManager.sendMessage(player, "cancelled", "item", itemName);
                }
                // QUEUED gets its own message key, "cancelled_inv_full".
                case QUEUED -> auctionManager.sendMessage(player, "cancelled_inv_full");
                case NOT_OWNER -> auctionManager.sendMessage(player, "not_owner");
                case NOT_ACTIVE -> auctionManager.sendMessage(player, "not_active");
                // NOT_FOUND and any result without a case share this message.
                default -> auctionManager.sendMessage(player, "not_found");
            }
            // The listings page is reopened whatever the result, so it reflects the listing's new
            // state.
            auctionManager.getGUI().openMyListings(player, h.page());
        } else if (slot == slotCancelBtn) {
            auctionManager.getGUI().openMyListings(player, h.page());
        }
    }

    private void handleExpired(Player player, int slot, InventoryClickEvent event) {
        int slotClaimAll = guiConfig.getSlot("auction_expired.items.claim_all.slot", 49);
        int slotExpiredBack = guiConfig.getSlot("auction_expired.items.back.slot", 51);
        int slotExpiredClose = guiConfig.getSlot("auction_expired.items.close.slot", 52);

        if (slot == slotClaimAll) {
            // A count of zero sends no message, but the screen is still reopened to refresh it.
            int count = auctionManager.claimExpired(player);
            if (count > 0) {
                auctionManager.sendMessage(player, "claimed_all", "count", String.valueOf(count));
            }
            auctionManager.getGUI().openExpired(player);
        } else if (slot == slotExpiredBack) {
            auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.ALL);
        } else if (slot == slotExpiredClose) {
            player.closeInventory();
        } else if (slot >= 0 && slot < 45) {
            AuctionItem auction = getAuction(eventItem(event));
            // If claimSingle returns false, nothing is sent and the screen is not redrawn.
            if (auction != null && auctionManager.claimSingle(player, auction.getId())) {
                auctionManager.sendMessage(player, "claimed", "item", AuctionItem.getItemName(auction.getItem()));
                auctionManager.getGUI().openExpired(player);
            }
        }
    }

    /**
     * The preview holder's page and filter are not consulted. Back goes either to the browse view
     * or to the confirmation at page 0 of ALL, whatever view the player started from.
     */
    private void handlePreview(Player player, AuctionGuiHolder.AuctionHolder h, int slot) {
        int slotPreviewBack = guiConfig.getSlot("auction_preview.items.back.slot", 26);
        if (slot == slotPreviewBack) {
            AuctionItem check = auctionManager.getAuction(h.auctionId());
            // A listing that is missing, not ACTIVE or expired can no longer be bought, so the
            // player is sent to browse instead of the confirmation.
            if (check == null || check.getStatus() != AuctionItem.Status.ACTIVE || check.isExpired()) {
                auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.ALL);
            } else {
                auctionManager.getGUI().openConfirm(player, check.getId(), 0, AuctionCategory.ALL);
            }
        }
    }

    /**
     * Returns null for an empty or air stack, missing meta, a missing id tag, or a string
     * UUID.fromString rejects with IllegalArgumentException. Otherwise it returns whatever the
     * manager's lookup returns, which may also be null.
     */
    private AuctionItem getAuction(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        String id = meta.getPersistentDataContainer().get(auctionIdKey, PersistentDataType.STRING);
        if (id == null) return null;
        try {
            return auctionManager.getAuction(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private ItemStack eventItem(InventoryClickEvent event) {
        return event.getCurrentItem();
    }
}
