// Stand-in of the Paper API: the host's inventory (slots, holder, title) with Bukkit's add/remove rules.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** The title it was made with (the console prints it). */
    public Component getTitle() { return title; }

    /** The slots that addItem, removeItem and firstEmpty use (a player's 36 storage slots). */
    protected int storageSize() { return slots.length; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public InventoryHolder getHolder() { return holder; }

    /** The stack in the slot itself (changes to it show), or null when empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        return s == null || s.getType().isAir() || s.getAmount() <= 0 ? null : s;
    }

    /** Stores a copy, as the server does. */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    // As the server: similar stacks are topped up first, then empty slots take new stacks of at most the
    // material's stack size; what is left is returned under the argument's index.
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int toAdd = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && toAdd > 0; s++) {
                ItemStack here = getItem(s);
                if (here == null || !here.isSimilar(item) || here.getAmount() >= max) continue;
                int n = Math.min(max - here.getAmount(), toAdd);
                here.setAmount(here.getAmount() + n);
                toAdd -= n;
            }
            for (int s = 0; s < storageSize() && toAdd > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(max, toAdd));
                slots[s] = put;
                toAdd -= put.getAmount();
            }
            if (toAdd > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toAdd);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    // As the server: similar stacks are taken from the first slot on until the amount is met.
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int toDelete = item.getAmount();
            for (int s = 0; s < storageSize() && toDelete > 0; s++) {
                ItemStack here = getItem(s);
                if (here == null || !here.isSimilar(item)) continue;
                int n = Math.min(here.getAmount(), toDelete);
                here.setAmount(here.getAmount() - n);
                if (here.getAmount() == 0) slots[s] = null;
                toDelete -= n;
            }
            if (toDelete > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toDelete);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
