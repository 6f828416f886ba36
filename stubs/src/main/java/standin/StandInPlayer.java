// Stand-in of the Paper server: a player (one object per name for the server's life; online while joined).
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile boolean online;
    private Location location;
    private Inventory open;
    private ItemStack cursor;
    private String listName;
    private boolean sneaking;
    private Player killer;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = ((StandInWorld) server.getWorld("world")).getSpawnLocation();
    }

    void setOnline(boolean online) { this.online = online; }
    void moveTo(Location to) { location = to.clone(); }
    void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    void setKiller(Player killer) { this.killer = killer; }
    Inventory getOpenInventory() { return open; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(name, permission); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public Player getKiller() { return killer; }
    private String getPlayerListName() { return listName == null ? name : listName; }

    @Override
    public void sendMessage(String message) {
        for (String line : StandInServer.plain(message).split("\n")) server.print("[to " + name + "] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        for (String line : StandInServer.plain(message).split("\n")) server.print("[to " + name + "] " + line);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public boolean teleport(Location to) {
        // Always succeeds and fires no PlayerTeleportEvent, so listeners cannot cancel or redirect
        // the teleport as they can on Paper.
        location = to.clone();
        server.print(String.format("[teleport] %s -> %s %.1f %.1f %.1f", name, to.getWorld().getName(), to.getX(), to.getY(), to.getZ()));
        return true;
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[sound] " + name + " " + sound);
    }

    /** Printed only when it changes; null resets it to the name. */
    @Override
    public void setPlayerListName(String listName) {
        if (getPlayerListName().equals(listName == null ? name : listName)) return;
        this.listName = listName;
        server.print("[list-name] " + name + " -> " + getPlayerListName());
    }

    @Override
    public void setScoreboard(Scoreboard board) {
        ((StandInScoreboard) board).setViewer(server, name);
    }

    // ---- potion effects: changes fire EntityPotionEffectEvent, as on Paper ----

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (!new EntityPotionEffectEvent(this, old, effect).callEvent()) return false;
        effects.put(effect.getType(), effect);
        if (old == null) server.print("[effect] " + name + " " + effect.getType() + " on");
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = effects.get(type);
        if (old == null || !new EntityPotionEffectEvent(this, old, null).callEvent()) return;
        effects.remove(type);
        server.print("[effect] " + name + " " + type + " off");
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    // ---- inventories ----

    @Override
    public void openInventory(Inventory inv) {
        if (open != null) closeInventory();
        // No InventoryOpenEvent is fired here, so a listener cannot cancel the opening as it can
        // on Paper.
        open = inv;
        printView();
    }

    @Override
    public void closeInventory() {
        if (open == null) return;
        Inventory was = open;
        new InventoryCloseEvent(this, was).callEvent();
        // The close handler may have opened another inventory.
        if (open == was) open = null;
        if (cursor != null) {
            // What does not fit back into storage is lost here, whereas the server drops it at the
            // player's feet.
            inventory.addItem(cursor);
            cursor = null;
        }
        server.print("[" + name + " closed] " + title(was));
    }

    /**
     * A click on a raw slot: the event first; when not cancelled, shift moves the stack to the other
     * inventory and a plain click swaps the slot with the cursor. The view is printed again when it changed.
     */
    void click(int rawSlot, ClickType type) {
        if (open == null) throw new IllegalStateException(name + " has no open inventory");
        Inventory top = open;
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) throw new IllegalArgumentException("No raw slot " + rawSlot);
        String before = render(top);
        InventoryClickEvent e = new InventoryClickEvent(this, top, rawSlot, type);
        if (e.callEvent() && open == top) {
            ItemStack current = e.getCurrentItem();
            if (type.isShiftClick()) {
                if (current != null) {
                    Inventory other = e.getClickedInventory() == top ? inventory : top;
                    Map<Integer, ItemStack> left = other.addItem(current.clone());
                    e.setCurrentItem(left.isEmpty() ? null : left.get(0));
                }
            } else {
                e.setCurrentItem(cursor);
                cursor = current;
            }
        }
        if (open == top && !render(top).equals(before)) printView();
    }

    private void printView() {
        server.print("[" + name + " sees] " + title(open) + " (" + open.getSize() + ")");
        for (String line : render(open).split("\n")) if (!line.isEmpty()) server.print(line);
    }

    void printInventory() {
        server.print("[" + name + " inv]");
        for (String line : render(inventory).split("\n")) if (!line.isEmpty()) server.print(line);
    }

    private static String title(Inventory inv) {
        return inv instanceof StandInInventory s && s.getTitle() != null ? StandInServer.plain(s.getTitle()) : "Inventory";
    }

    private String render(Inventory inv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            String item = item(inv.getItem(i));
            if (item != null) sb.append("  ").append(i).append(": ").append(item).append('\n');
        }
        if (inv == open && cursor != null) sb.append("  cursor: ").append(item(cursor)).append('\n');
        return sb.toString();
    }

    /** MATERIAL xN "name" | lore lines, or null for an empty slot. */
    private static String item(ItemStack it) {
        if (it == null || it.getType().isAir()) return null;
        StringBuilder sb = new StringBuilder(it.getType() + " x" + it.getAmount());
        if (it.hasItemMeta()) {
            var meta = it.getItemMeta();
            if (meta.hasDisplayName()) sb.append(" \"").append(StandInServer.plain(meta.displayName())).append('"');
            if (meta.hasLore()) for (Component l : meta.lore()) sb.append(" | ").append(StandInServer.plain(l));
        }
        return sb.toString();
    }

    @Override public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
