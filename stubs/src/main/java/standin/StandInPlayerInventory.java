// Stand-in of the Paper API: a player's inventory as the server lays it out: slots 0-35 storage (0-8 the
// hotbar), 36-39 armour, 40 the off hand. The held slot is 0, so slot 0 is the main hand.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int HELD_SLOT = 0;
    private static final int OFF_HAND = 40;

    public StandInPlayerInventory(InventoryHolder holder) {
        super(holder, 41, null);
    }

    @Override
    protected int storageSize() { return 36; }

    @Override
    public ItemStack getItemInMainHand() { return orAir(getItem(HELD_SLOT)); }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(HELD_SLOT, item); }

    @Override
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    @Override
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    // The hands are never null on the server: an empty hand holds air.
    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR);
    }
}
