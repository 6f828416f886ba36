// Stand-in of the Paper API: a click in an open inventory (raw slots: top first, then the player's).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity who;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory top, int rawSlot, ClickType click) {
        super(top);
        this.who = who;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }

    /** The inventory the raw slot is in: the top one, else the player's (raw -> storage 9-35, hotbar 0-8). */
    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : rawSlot < inventory.getSize() ? inventory : who.getInventory();
    }

    /** The slot index inside getClickedInventory(). */
    public int getSlot() {
        if (rawSlot < inventory.getSize()) return rawSlot;
        int i = rawSlot - inventory.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public void setCurrentItem(ItemStack item) {
        Inventory clicked = getClickedInventory();
        if (clicked != null) clicked.setItem(getSlot(), item);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
