/*
 * Handles the player auction command: with no arguments it opens the browse menu on page 0 for all
 * categories, while "sell", "my" and "expired" list the held item, open the player's own listings
 * or open expired items. Console senders and players lacking the auction permission are stopped
 * before any argument is read. Each path that opens a menu or lists an item first calls
 * ensureEnabled, which also picks the message explaining why auctions are off.
 */
package org.zalnovel.clanAscend.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.AuctionManager;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.AuctionCategory;

/**
 * Oyuncuların açık artırma sistemini kullanmasını sağlayan komutu işler.
 */
public class AuctionCommand implements CommandExecutor, TabCompleter {

    private final ClanAscend plugin;
    private final AuctionManager auctionManager;
    private final LanguageManager lang;

    public AuctionCommand(ClanAscend plugin) {
        this.plugin = plugin;
        // The managers are read once here, so the plugin must have created them before this
        // command is constructed.
        this.auctionManager = plugin.getAuctionManager();
        this.lang = plugin.getLanguageManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (!(sender instanceof Player player)) {
            lang.send(sender, "system.command_only_players");
            return true;
        }

        if (!player.hasPermission("clanascend.auction")) {
            auctionManager.sendMessage(player, "no_perm");
            return true;
        }

        if (args.length == 0) {
            if (ensureEnabled(player)) {
                auctionManager.getGUI().openBrowse(player, 0, AuctionCategory.ALL);
            }
            return true;
        }

        // Locale.ROOT keeps matching stable on any server locale; under a Turkish locale,
        // "EXPIRED" would otherwise lowercase to a dotless-i form and fall to the usage message.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "sell" -> handleSell(player, args);
            case "my" -> {
                if (ensureEnabled(player)) {
                    auctionManager.getGUI().openMyListings(player, 0);
                }
            }
            case "expired" -> {
                if (ensureEnabled(player)) {
                    auctionManager.getGUI().openExpired(player);
                }
            }
            default -> auctionManager.sendMessage(player, "usage");
        }
        // Returning true even on bad input stops Bukkit from printing its own usage line, since
        // the manager already sent one.
        return true;
    }

    private boolean ensureEnabled(Player player) {
        if (auctionManager.isEnabled()) return true;
        // The auction.enabled flag, which defaults to true when absent, decides the message: if
        // the flag is off, the player hears "disabled"; if it is on but the manager is still off,
        // the vault_missing message is sent.
        if (!plugin.getConfig().getBoolean("auction.enabled", true)) {
            auctionManager.sendMessage(player, "disabled");
        } else {
            auctionManager.sendMessage(player, "vault_missing");
        }
        return false;
    }

    private void handleSell(Player player, String[] args) {
        if (!ensureEnabled(player)) return;
        if (args.length < 2) {
            auctionManager.sendMessage(player, "usage");
            return;
        }

        double price;
        try {
            // Any parsable form is accepted, for example "1e3" becomes 1000, and listItem's result
            // decides whether that price is allowed.
            price = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            auctionManager.sendMessage(player, "invalid_price");
            return;
        }

        ItemStack inHand = player.getInventory().getItemInMainHand();
        // The main hand is preferred; only when it holds air is the off hand used, and that stack
        // is passed on even if it is air too.
        if (inHand.getType().isAir()) {
            inHand = player.getInventory().getItemInOffHand();
        }
        AuctionManager.ListResult result = auctionManager.listItem(player, inHand, price);

        switch (result) {
            case SUCCESS -> {
                auctionManager.sendMessage(player, "listed", "price", auctionManager.getEconomy().format(price));
                // The fee is read again from the config after success, and a zero or negative fee
                // sends no fee message.
                double fee = plugin.getConfig().getDouble("auction.listing-fee", 0.0);
                if (fee > 0) {
                    auctionManager.sendMessage(player, "fee_charged", "fee", auctionManager.getEconomy().format(fee));
                }
            }
            case NO_ECONOMY -> auctionManager.sendMessage(player, "economy_required");
            case INVALID_ITEM -> auctionManager.sendMessage(player, "no_item");
            case INVALID_PRICE -> auctionManager.sendMessage(player, "invalid_price");
            // These limits are read from the config with the same defaults shown (1.0,
            // 1,000,000,000 and 27), so the message reports the configured value.
            case PRICE_TOO_LOW -> auctionManager.sendMessage(player, "price_too_low",
                    "min", auctionManager.getEconomy().format(plugin.getConfig().getDouble("auction.min-price", 1.0)));
            case PRICE_TOO_HIGH -> auctionManager.sendMessage(player, "price_too_high",
                    "max", auctionManager.getEconomy().format(plugin.getConfig().getDouble("auction.max-price", 1_000_000_000)));
            case MAX_LISTINGS_REACHED -> auctionManager.sendMessage(player, "max_listings",
                    "max", String.valueOf(plugin.getConfig().getInt("auction.max-active-listings", 27)));
            case FEE_INSUFFICIENT -> auctionManager.sendMessage(player, "fee_insufficient",
                    "fee", auctionManager.getEconomy().format(plugin.getConfig().getDouble("auction.listing-fee", 0.0)));
            default -> auctionManager.sendMessage(player, "usage");
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // Matching is a case-insensitive prefix test: "E" yields only "expired", and an empty
            // argument yields all three.
            return StringUtil.copyPartialMatches(args[0], List.of("sell", "my", "expired"), new ArrayList<>());
        }
        // An empty list rather than null keeps Bukkit from falling back to suggesting player names
        // for the price argument.
        return new ArrayList<>();
    }
}
