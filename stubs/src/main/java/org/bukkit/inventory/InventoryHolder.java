// Stand-in of the Paper API: whatever owns an inventory (menus mark theirs with their own holder).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
