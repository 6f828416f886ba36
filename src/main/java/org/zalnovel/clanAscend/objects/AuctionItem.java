/*
 * save writes each field under its own key, and fromSection reads those same keys back, so a
 * renamed key must change in both. isExpired only compares times and leaves the status as it is;
 * callers set the status. getItemName turns an item into a label for text.
 */
package org.zalnovel.clanAscend.objects;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One auction house listing. Only the status changes after creation; AuctionManager keeps it in
 * memory and writes it to auction.yml through save/fromSection.
 */
public class AuctionItem {

    public enum Status { ACTIVE, EXPIRED, SOLD, CANCELLED, CLAIMED }

    private final UUID id;
    private final UUID sellerUuid;
    private final String sellerName;
    private final ItemStack item;
    private final double price;
    /**
     * Both times are epoch milliseconds, matching System.currentTimeMillis.
     */
    private final long listedAt;
    private final long expiresAt;
    private Status status = Status.ACTIVE;

    public AuctionItem(UUID id, UUID seller, String sellerName, ItemStack item, double price, long listedAt, long expiresAt) {
        this.id = id;
        this.sellerUuid = seller;
        this.sellerName = sellerName;
        this.item = item;
        this.price = price;
        this.listedAt = listedAt;
        this.expiresAt = expiresAt;
    }

    public UUID getId() { return id; }
    public UUID getSellerUuid() { return sellerUuid; }
    public String getSellerName() { return sellerName; }
    /** A copy, because the GUI writes lore and keys onto what it gets. */
    public ItemStack getItem() { return item.clone(); }
    public double getPrice() { return price; }
    public long getListedAt() { return listedAt; }
    public long getExpiresAt() { return expiresAt; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    /**
     * The check is inclusive: at exactly expiresAt the listing counts as expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public void save(ConfigurationSection section) {
        section.set("id", id.toString());
        section.set("seller", sellerUuid.toString());
        section.set("seller-name", sellerName);
        // The stack goes in as a serialisable object, which getItemStack rebuilds on load.
        section.set("item", item);
        section.set("price", price);
        section.set("listed-at", listedAt);
        section.set("expires-at", expiresAt);
        section.set("status", status.name());
    }

    /** Null when the section cannot be rebuilt into a listing, so one bad entry does not stop a load. */
    public static AuctionItem fromSection(ConfigurationSection section) {
        if (section == null) return null;
        // A missing id or seller makes UUID.fromString throw, and an unknown status name makes
        // valueOf throw; both are RuntimeExceptions and end in null.
        try {
            ItemStack item = section.getItemStack("item");
            if (item == null) return null;
            // A missing price or time reads as 0, so such an entry loads with expiresAt 0 and is
            // already expired.
            AuctionItem a = new AuctionItem(UUID.fromString(section.getString("id")),
                    UUID.fromString(section.getString("seller")), section.getString("seller-name", "?"),
                    item, section.getDouble("price"), section.getLong("listed-at"), section.getLong("expires-at"));
            // An absent status means ACTIVE.
            a.setStatus(Status.valueOf(section.getString("status", "ACTIVE")));
            return a;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The display name as plain text, else the material in words: DIAMOND_SWORD -> "Diamond Sword". */
    public static String getItemName(ItemStack item) {
        if (item == null) return "?";
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // The plain serializer drops the display name's colours and formatting.
            return PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        }
        StringBuilder name = new StringBuilder();
        // DIAMOND_SWORD lowercases and splits into diamond and sword, and each is capitalised and
        // joined by a space. Empty pieces from doubled underscores are skipped.
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
