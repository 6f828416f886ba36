// Stand-in of the Paper API: a player's inventory with its hands; the host's one is standin.StandInPlayerInventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
