// Stand-in of the Paper API: a human (inventory holder that can open inventories).
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    void openInventory(Inventory inventory);
    void closeInventory();
}
