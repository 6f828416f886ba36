// Stand-in of the Paper API: a shulker box's block state with its 27-slot inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface ShulkerBox extends BlockState, InventoryHolder {
}
