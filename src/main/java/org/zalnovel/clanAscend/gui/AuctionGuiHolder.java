/*
 * Describes an auction screen inside the inventory's holder slot: which screen it is, and for
 * confirm and preview screens the listing's UUID. Page and filter are kept so that navigation can
 * return to the same view.
 */
package org.zalnovel.clanAscend.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.Nullable;
import org.zalnovel.clanAscend.objects.AuctionCategory;

public class AuctionGuiHolder {
    public enum GuiType { BROWSE, CONFIRM, MY_LISTINGS, CANCEL_CONFIRM, EXPIRED, PREVIEW }

    public record AuctionHolder(
            GuiType type,
            @Nullable UUID auctionId,
            int page,
            AuctionCategory filter
    ) implements InventoryHolder {

        /**
         * Builds a screen with no listing, on page 0 of ALL.
         */
        public AuctionHolder(GuiType type) {
            this(type, null, 0, AuctionCategory.ALL);
        }

        public AuctionHolder(GuiType type, UUID auctionId) {
            this(type, auctionId, 0, AuctionCategory.ALL);
        }

        /**
         * Returns no inventory, because the holder serves only as a tag that click handling reads.
         */
        @Override @Nullable public Inventory getInventory() { return null; }
        @Nullable public UUID auctionId() { return auctionId; }
    }
}
