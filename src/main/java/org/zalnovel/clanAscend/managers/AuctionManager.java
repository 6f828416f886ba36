/*
 * Runs the economy-backed auction house: listing items for a fixed price, buying, cancelling and
 * returning unsold items, all kept in an in-memory map keyed by listing id. Listings start ACTIVE,
 * and become EXPIRED through the periodic expiry task, a buy attempt after the deadline, or a
 * cancel whose return does not fit. EXPIRED entries wait in the map until the seller claims them.
 * Sold, cancelled and claimed listings are removed from the map. Every state change is followed by
 * save, which rewrites auction.yml from the map. The constructor loads the file and starts the
 * expiry timer, and shutdown stops the timer before a final save.
 */
package org.zalnovel.clanAscend.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.gui.AuctionGUI;
import org.zalnovel.clanAscend.objects.AuctionCategory;
import org.zalnovel.clanAscend.objects.AuctionItem;

/**
 * Auction House business logic.
 *
 *  • Validates prices and listing fees.
 *  • Stores / restores auctions to {@code auction.yml}.
 *  • Periodically expires listings whose deadline has passed.
 *  • Executes purchases with rollback (take from buyer → transfer item
 *    to buyer → deposit to seller).
 */
public class AuctionManager {

    /**
     * NO_ECONOMY is also returned when the auction feature is turned off in config, since
     * isEnabled covers both.
     */
    public enum ListResult {
        SUCCESS, NO_ECONOMY, FEE_INSUFFICIENT, MAX_LISTINGS_REACHED,
        INVALID_ITEM, INVALID_PRICE, PRICE_TOO_LOW, PRICE_TOO_HIGH
    }

    public enum BuyResult {
        SUCCESS, NO_ECONOMY, NOT_FOUND, NOT_ACTIVE, OWN_ITEM,
        EXPIRED, INSUFFICIENT_FUNDS, INVENTORY_FULL, TRANSACTION_FAILED
    }

    /**
     * QUEUED means the item did not fit back into the seller's inventory, so the listing was
     * turned into a claimable EXPIRED entry instead.
     */
    public enum CancelResult {
        SUCCESS, QUEUED, NOT_FOUND, NOT_OWNER, NOT_ACTIVE
    }

    private final ClanAscend plugin;
    private final LanguageManager lang;
    private final EconomyManager economy;

    /**
     * Holds ACTIVE and EXPIRED listings. Entries that are sold, cancelled or claimed are removed
     * once finished.
     */
    private final Map<UUID, AuctionItem> auctions = new ConcurrentHashMap<>();
    private final File dataFile;

    private BukkitTask expiryTask;
    /**
     * Created on the first getGUI call, so the GUI is not built while this manager is being
     * constructed.
     */
    private AuctionGUI gui;

    public AuctionManager(ClanAscend plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
        this.economy = plugin.getEconomyManager();
        this.dataFile = new File(plugin.getDataFolder(), "auction.yml");
        // Loading happens before the timer starts, so the first expiry pass sees listings restored
        // from disk.
        load();
        startExpiryTask();
    }

    // ── Accessors ────────────────────────────────────────────

    public EconomyManager getEconomy() { return economy; }

    public AuctionGUI getGUI() {
        if (gui == null) gui = new AuctionGUI(plugin);
        return gui;
    }

    public AuctionItem getAuction(UUID id) {
        return id == null ? null : auctions.get(id);
    }

    public boolean isEnabled() {
        // Both the auction.enabled flag and an enabled economy are required. Every listing and
        // buying path checks this first.
        return plugin.getConfig().getBoolean("auction.enabled", true) && economy.isEnabled();
    }

    // ── Messaging ────────────────────────────────────────────

    public void sendMessage(Player player, String key, String... pairs) {
        if (player == null) return;
        String raw = lang.getRaw("ah.messages." + key);
        // A missing language entry falls back to the key itself, so the player still gets a
        // message. The ah.prefix text is put in front of every message.
        if (raw == null) raw = key;
        raw = lang.replacePlaceholders(raw, lang.placeholders(pairs));
        String prefix = lang.getRaw("ah.prefix");
        player.sendMessage(lang.toComponent(prefix + raw));
    }

    // ── Listing ──────────────────────────────────────────────

    public ListResult listItem(Player player, ItemStack item, double price) {
        if (!isEnabled()) return ListResult.NO_ECONOMY;
        if (item == null || item.getType().isAir()) return ListResult.INVALID_ITEM;

        double minPrice = plugin.getConfig().getDouble("auction.min-price", 1);
        double maxPrice = plugin.getConfig().getDouble("auction.max-price", 1_000_000_000);
        // Written as !(price > 0) so that NaN is rejected too. NaN would otherwise pass both the
        // minimum and maximum comparisons below.
        if (!(price > 0)) return ListResult.INVALID_PRICE;
        if (price < minPrice) return ListResult.PRICE_TOO_LOW;
        if (price > maxPrice) return ListResult.PRICE_TOO_HIGH;

        int max = plugin.getConfig().getInt("auction.max-active-listings", 27);
        // Only ACTIVE, unexpired listings count. For example, with the default 27, a seller with
        // 27 live listings is refused, while listings past their deadline do not use up the limit.
        if (countActive(player.getUniqueId()) >= max) return ListResult.MAX_LISTINGS_REACHED;

        // Listing fee — paid upfront, regardless of sale outcome.
        double fee = plugin.getConfig().getDouble("auction.listing-fee", 0);
        if (fee > 0) {
            // The balance check comes first, and a withdraw that fails also reports
            // FEE_INSUFFICIENT. No fee is taken when it is zero or negative.
            if (!economy.has(player, fee)) return ListResult.FEE_INSUFFICIENT;
            if (!economy.withdraw(player, fee)) return ListResult.FEE_INSUFFICIENT;
        }

        // Deadline, capped at the configured maximum duration.
        long defaultDur = plugin.getConfig().getLong("auction.default-duration-seconds", 259200L) * 1000L;
        long maxDur = plugin.getConfig().getLong("auction.max-duration-seconds", 604800L) * 1000L;
        long listed = System.currentTimeMillis();
        // With the defaults, 259200 s (3 days) and 604800 s (7 days), the listing expires
        // 259,200,000 ms after listing. If the default is set higher than the max, the max is
        // used.
        long expires = listed + Math.min(defaultDur, maxDur);

        AuctionItem auction = new AuctionItem(
            UUID.randomUUID(),
            player.getUniqueId(), player.getName(),
            item.clone(),
            price, listed, expires
        );
        auctions.put(auction.getId(), auction);
        save();

        // Remove from player inventory after the auction is recorded.
        removeFromHand(player, item);
        return ListResult.SUCCESS;
    }

    /** Subtract the listed stack from wherever the player is currently holding it. */
    private void removeFromHand(Player player, ItemStack item) {
        // The main hand is tried first, then the off hand. For example, holding 64 of an item and
        // listing 16 leaves 48. If neither hand holds enough, a matching amount is removed from
        // anywhere in the inventory.
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        if (main.isSimilar(item) && main.getAmount() >= item.getAmount()) {
            main.setAmount(main.getAmount() - item.getAmount());
            player.getInventory().setItemInMainHand(main);
        } else if (off.isSimilar(item) && off.getAmount() >= item.getAmount()) {
            off.setAmount(off.getAmount() - item.getAmount());
            player.getInventory().setItemInOffHand(off);
        } else {
            player.getInventory().removeItem(item.clone());
        }
    }

    // ── Buying ──────────────────────────────────────────────

    public BuyResult buyItem(Player buyer, UUID id) {
        if (!isEnabled()) return BuyResult.NO_ECONOMY;

        AuctionItem auction = auctions.get(id);
        if (auction == null) return BuyResult.NOT_FOUND;
        if (auction.getStatus() != AuctionItem.Status.ACTIVE) return BuyResult.NOT_ACTIVE;
        if (auction.getSellerUuid().equals(buyer.getUniqueId())) return BuyResult.OWN_ITEM;
        // A listing can pass its deadline before the timer runs. It is moved to EXPIRED here, so
        // it shows up in the seller's claim list straight away.
        if (auction.isExpired()) {
            auction.setStatus(AuctionItem.Status.EXPIRED);
            save();
            return BuyResult.EXPIRED;
        }

        double price = auction.getPrice();
        if (!economy.has(buyer, price)) return BuyResult.INSUFFICIENT_FUNDS;
        // This quick check only sees fully empty slots. addItem below is the real test, because it
        // can also fill partial stacks.
        if (buyer.getInventory().firstEmpty() == -1) return BuyResult.INVENTORY_FULL;

        // Step 1: take money from buyer first so we can refund if later steps fail.
        if (!economy.withdraw(buyer, price)) return BuyResult.TRANSACTION_FAILED;

        // Step 2: give the item to the buyer.
        ItemStack give = auction.getItem();
        // addItem returns the leftovers by slot index. An empty map means the whole stack was
        // placed.
        Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(give);
        if (!overflow.isEmpty()) {
            // Refund buyer, item never leaves the auction.
            economy.deposit(buyer, price);
            return BuyResult.INVENTORY_FULL;
        }

        // Step 3: pay the seller. If it fails, roll back step 2.
        OfflinePlayer seller = Bukkit.getOfflinePlayer(auction.getSellerUuid());
        // Paying through OfflinePlayer lets sellers who are not online still receive the money.
        if (!economy.deposit(seller, price)) {
            buyer.getInventory().removeItem(give);
            economy.deposit(buyer, price);
            return BuyResult.TRANSACTION_FAILED;
        }

        // Mark sold and retire the auction.
        auction.setStatus(AuctionItem.Status.SOLD);
        // The SOLD status is set before the entry is removed, so any other holder of this
        // AuctionItem sees it as finished.
        auctions.remove(id);
        save();

        Player sellerOnline = seller.getPlayer();
        // Only online sellers get a notice. Offline sellers receive only the deposit.
        if (sellerOnline != null && sellerOnline.isOnline()) {
            sendMessage(sellerOnline, "sold",
                "item", AuctionItem.getItemName(auction.getItem()),
                "price", economy.format(price));
        }
        return BuyResult.SUCCESS;
    }

    // ── Cancelling / Claiming ────────────────────────────────

    public CancelResult cancelListing(Player seller, UUID id) {
        AuctionItem auction = auctions.get(id);
        if (auction == null) return CancelResult.NOT_FOUND;
        if (!auction.getSellerUuid().equals(seller.getUniqueId())) return CancelResult.NOT_OWNER;
        if (auction.getStatus() != AuctionItem.Status.ACTIVE) return CancelResult.NOT_ACTIVE;

        ItemStack give = auction.getItem();
        // Cancelling returns the stored item to the seller straight away, with no fee refund.
        Map<Integer, ItemStack> overflow = seller.getInventory().addItem(give);
        if (!overflow.isEmpty()) {
            // Inventory full — flip to EXPIRED so it appears in claim list and we don't lose the item.
            auction.setStatus(AuctionItem.Status.EXPIRED);
            save();
            return CancelResult.QUEUED;
        }

        auction.setStatus(AuctionItem.Status.CANCELLED);
        auctions.remove(id);
        save();
        return CancelResult.SUCCESS;
    }

    /** Claim ALL expired listings the player owns. Returns the count claimed. */
    public int claimExpired(Player player) {
        int claimed = 0;
        List<AuctionItem> expired = getExpiredFor(player.getUniqueId());
        // Listings are tried newest first. Each one that fits is marked CLAIMED and removed, so a
        // partly full inventory can claim some listings and not others.
        for (AuctionItem a : expired) {
            ItemStack item = a.getItem();
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
            if (overflow.isEmpty()) {
                a.setStatus(AuctionItem.Status.CLAIMED);
                auctions.remove(a.getId());
                claimed++;
            }
            // If full, the item stays EXPIRED and can be claimed later.
        }
        // The file is written only when at least one listing was claimed.
        if (claimed > 0) save();
        return claimed;
    }

    /** Claim (return) a single expired listing. */
    public boolean claimSingle(Player player, UUID id) {
        AuctionItem a = auctions.get(id);
        // Only an EXPIRED listing owned by the caller can be claimed. Every failure, including a
        // full inventory, returns false without any change.
        if (a == null || a.getStatus() != AuctionItem.Status.EXPIRED) return false;
        if (!a.getSellerUuid().equals(player.getUniqueId())) return false;

        ItemStack item = a.getItem();
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        if (!overflow.isEmpty()) return false;

        a.setStatus(AuctionItem.Status.CLAIMED);
        auctions.remove(id);
        save();
        return true;
    }

    // ── Queries ─────────────────────────────────────────────

    public List<AuctionItem> getActiveAuctions() {
        // ACTIVE listings already past their deadline are hidden even before the timer marks them,
        // and results come newest first. For example, a listing added 1000 ms after another
        // appears before it.
        return auctions.values().stream()
            .filter(a -> a.getStatus() == AuctionItem.Status.ACTIVE && !a.isExpired())
            .sorted(Comparator.comparingLong(AuctionItem::getListedAt).reversed())
            .collect(Collectors.toList());
    }

    public List<AuctionItem> getActiveAuctions(AuctionCategory cat) {
        // Both null and ALL mean no category filter. Other categories filter the already sorted
        // active list, so the newest-first order is kept.
        if (cat == null || cat == AuctionCategory.ALL) return getActiveAuctions();
        return getActiveAuctions().stream()
            .filter(a -> cat.matches(a.getItem()))
            .collect(Collectors.toList());
    }

    public List<AuctionItem> getPlayerListings(UUID seller) {
        return auctions.values().stream()
            .filter(a -> a.getStatus() == AuctionItem.Status.ACTIVE
                      && a.getSellerUuid().equals(seller)
                      && !a.isExpired())
            .sorted(Comparator.comparingLong(AuctionItem::getListedAt).reversed())
            .collect(Collectors.toList());
    }

    /** Items belonging to {@code seller} that are already EXPIRED and waiting to be claimed. */
    public List<AuctionItem> getExpiredFor(UUID seller) {
        return auctions.values().stream()
            .filter(a -> a.getStatus() == AuctionItem.Status.EXPIRED
                      && a.getSellerUuid().equals(seller))
            .sorted(Comparator.comparingLong(AuctionItem::getListedAt).reversed())
            .collect(Collectors.toList());
    }

    public int countActive(UUID seller) {
        int count = 0;
        for (AuctionItem a : auctions.values()) {
            if (a.getStatus() == AuctionItem.Status.ACTIVE
             && a.getSellerUuid().equals(seller)
             && !a.isExpired()) count++;
        }
        return count;
    }

    public List<AuctionItem> getAllAuctions() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(auctions.values());
    }

    // ── Persistence ──────────────────────────────────────────

    public void load() {
        // Clearing first makes load a full replace. A missing file or a missing auctions section
        // leaves the map empty.
        auctions.clear();
        if (!dataFile.exists()) return;
        try {
            FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
            ConfigurationSection section = config.getConfigurationSection("auctions");
            if (section == null) return;
            for (String key : section.getKeys(false)) {
                AuctionItem a = AuctionItem.fromSection(section.getConfigurationSection(key));
                // Entries that AuctionItem.fromSection cannot rebuild (null) are skipped instead
                // of stopping the load.
                if (a != null) auctions.put(a.getId(), a);
            }
            plugin.getLogger().info("Loaded " + auctions.size() + " auction listings.");
        } catch (Exception e) {
            // Any exception is logged. Listings loaded before the failure stay in the map.
            plugin.getLogger().severe("Could not load auction data: " + e.getMessage());
        }
    }

    public void save() {
        try {
            FileConfiguration config = new YamlConfiguration();
            ConfigurationSection root = config.createSection("auctions");
            for (AuctionItem a : auctions.values()) {
                // Cancelled and claimed listings are not persisted.
                if (a.getStatus() == AuctionItem.Status.CANCELLED
                 || a.getStatus() == AuctionItem.Status.CLAIMED) continue;
                a.save(root.createSection(a.getId().toString()));
            }
            // The whole file is rewritten from the new configuration on every save.
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save auction data: " + e.getMessage());
        }
    }

    /** Periodically retire ACTIVE listings whose deadline has passed. */
    private void startExpiryTask() {
        // The interval is at least 30 seconds and is converted to ticks at 20 per second. For
        // example, the default 300 s gives a first run and a repeat every 6000 ticks.
        long intervalSec = Math.max(30L, plugin.getConfig().getLong("auction.expiry-check-seconds", 300));
        expiryTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            boolean changed = false;
            for (AuctionItem a : auctions.values()) {
                if (a.getStatus() == AuctionItem.Status.ACTIVE && a.isExpired()) {
                    a.setStatus(AuctionItem.Status.EXPIRED);
                    changed = true;
                }
            }
            if (changed) save();
        }, intervalSec * 20L, intervalSec * 20L);
    }

    public void shutdown() {
        // The timer is stopped before the final save, so no expiry pass runs after shutdown has
        // written the file.
        if (expiryTask != null) expiryTask.cancel();
        save();
    }
}
