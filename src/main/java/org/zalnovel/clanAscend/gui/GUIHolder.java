/*
 * Lists the plugin's menu kinds and a record holder that tags each created inventory with its menu
 * type, clan id and an optional target player UUID.
 */
package org.zalnovel.clanAscend.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.Nullable;

public class GUIHolder {

    public enum GuiType {
        MAIN, MEMBERS, MEMBER_MANAGE, CLAIMS, SETTINGS, CLAN_CHEST, 
        CONFIRM_DISBAND, CHANGE_TAG, CLAN_LIST, CLAN_MEMBERS_VIEW, 
        COSMETICS, HOMES
    }

    public record ClanGuiHolder(GuiType type, String clanId, String targetUuid) implements InventoryHolder {

        // Holder without a target player
        public ClanGuiHolder(GuiType type, String clanId) {
            this(type, clanId, null);
        }

        /**
         * The holder keeps no inventory reference, so this always returns null.
         */
        @Override
        public @Nullable Inventory getInventory() {
            return null;
        }
    }
}
