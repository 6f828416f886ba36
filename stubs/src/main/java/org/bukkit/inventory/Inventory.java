// Stand-in of the Paper API: an inventory of slots; the host's one is standin.StandInInventory.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Leftovers by the index of the argument that did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** What could not be found, by the index of the argument. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    int firstEmpty();

    InventoryHolder getHolder();
}
