/*
 * Tests the auction house end to end by driving a test server with text commands: start takes
 * config lines, run performs one player action or command and returns the output lines, and the
 * assertions check chat messages, menu titles, balances and inventories. Each test starts its own
 * server, and restart reloads it to show that listings are kept. Menus are driven by slot numbers,
 * so every click depends on the menu the previous command opened. Players must join before any
 * line that names them.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;
import org.zalnovel.clanAscend.objects.AuctionCategory;

/** /ah through the commands and clicks as the plugin registers them, on the Vault stand-in. */
class AuctionTest extends ServerTestBase {

    /**
     * Joins alice and bob first, since every extra line names one of them.
     */
    private void players(String... lines) {
        run("join alice");
        run("join bob");
        for (String line : lines) run(line);
    }

    /**
     * Substring match over all lines; used where the test checks that text is absent, which
     * assertOutput cannot express.
     */
    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void sellBrowseAndBuy() {
        start("auction.listing-fee: 10");
        players("money alice 100", "money bob 500", "alice hold DIAMOND_SWORD");
        // Worked numbers: alice has $100 and pays the $10 fee, leaving $90; the $200 sale then
        // brings her to $290, and bob goes from $500 to $300.
        List<String> out = run("alice /ah sell 200");
        assertOutput(out, "[to alice] [AH] Your item was listed for $200.00.");
        assertOutput(out, "A listing fee of $10.00 was charged.");
        assertOutput(run("balance alice"), "$90.00");
        assertFalse(has(run("alice inv"), "DIAMOND_SWORD"));
        assertOutput(run("bob /ah"), "0: DIAMOND_SWORD x1 | Seller: alice | Price: $200.00");
        // Slot 0 holds the first listing and opens a 27-slot confirm menu, in which slot 11
        // confirms.
        assertOutput(run("bob click 0"), "[bob sees] Confirm purchase (27)");
        out = run("bob click 11");
        assertOutput(out, "[to bob] [AH] You bought Diamond Sword for $200.00.");
        assertOutput(out, "[to alice] [AH] Your Diamond Sword sold for $200.00.");
        assertOutput(run("balance bob"), "$300.00");
        assertOutput(run("balance alice"), "$290.00");
        assertOutput(run("bob inv"), "DIAMOND_SWORD");
    }

    @Test
    void sellRefusals() {
        // With one active listing allowed, the bread listing uses the only place, so the dirt sale
        // at the end is refused; that refusal charges no fee, so $100 minus one $10 fee leaves
        // $90.
        start("auction.listing-fee: 10", "auction.max-price: 1000", "auction.max-active-listings: 1");
        players("money alice 5");
        assertOutput(run("alice /ah sell 50"), "Hold the item you want to sell.");
        run("alice hold DIRT 64");
        assertOutput(run("alice /ah sell abc"), "Invalid price.");
        assertOutput(run("alice /ah sell 0.5"), "at least $1.00");
        assertOutput(run("alice /ah sell 5000"), "at most $1,000.00");
        // alice still has only $5, less than the $10 fee, so the listing is refused before
        // anything is taken.
        assertOutput(run("alice /ah sell 50"), "can't pay the listing fee of $10.00");
        run("money alice 100");
        // The off hand is sold when the main hand is empty.
        run("alice hold AIR");
        Bukkit.getPlayer("alice").getInventory().setItemInOffHand(new ItemStack(Material.BREAD, 3));
        assertOutput(run("alice /ah sell 50"), "listed for $50.00");
        assertTrue(Bukkit.getPlayer("alice").getInventory().getItemInOffHand().getType().isAir());
        run("alice hold DIRT 64");
        assertOutput(run("alice /ah sell 50"), "maximum of 1 listings");
        assertOutput(run("balance alice"), "$90.00");
    }

    @Test
    void pagesFiltersAndMenus() {
        // Forty-seven listings at 45 per page make two pages; the bottom row holds the controls:
        // 53 next page, 51 previous, 45 all items, 46 tools and weapons, 47 blocks, 48
        // consumables, 49 my listings and 50 expired listings.
        start("auction.max-active-listings: 100");
        players();
        for (String m : List.of("DIAMOND_SWORD", "BREAD")) {
            run("alice hold " + m);
            run("alice /ah sell 5");
        }
        for (int i = 0; i < 45; i++) {
            run("alice hold DIRT");
            run("alice /ah sell 1");
        }
        assertOutput(run("bob /ah"), "Auction House (1/2)");
        assertOutput(run("bob click 53"), "Auction House (2/2)");
        assertOutput(run("bob click 51"), "Auction House (1/2)");
        List<String> tools = run("bob click 46");
        assertOutput(tools, "0: DIAMOND_SWORD");
        // Only one tool is listed, so no second line may appear.
        assertFalse(has(tools, "  1: "));
        assertOutput(run("bob click 48"), "0: BREAD");
        // The 45 dirt listings fill exactly one page under the blocks filter.
        assertOutput(run("bob click 47"), "Auction House (1/1)");
        assertOutput(run("bob click 45"), "Auction House (1/2)");
        assertOutput(run("bob click 49"), "[bob sees] My listings (1/1)");
        run("bob click 49");
        assertOutput(run("bob click 50"), "[bob sees] Expired listings");
    }

    @Test
    void buyRefusalsKeepMoneyAndItem() {
        start();
        // bob's $50 is below the $100 price, while carol can afford it.
        players("join carol", "money bob 50", "money carol 500", "alice hold DIAMOND_SWORD", "alice /ah sell 100");
        run("alice /ah");
        run("alice click 0");
        assertOutput(run("alice click 11"), "You can't buy your own item.");
        run("bob /ah");
        run("bob click 0");
        assertOutput(run("bob click 11"), "You need $100.00 to buy this.");
        run("money bob 500");
        // Thirty-six stacks fill the main inventory, so the bought item has nowhere to go and no
        // money moves.
        for (int i = 0; i < 36; i++) run("bob give STONE 64");
        run("bob /ah");
        run("bob click 0");
        assertOutput(run("bob click 11"), "Your inventory is full.");
        assertOutput(run("balance bob"), "$500.00");
        // Sold while bob looks at the confirm menu.
        run("bob click 0");
        run("carol /ah");
        run("carol click 0");
        assertOutput(run("carol click 11"), "You bought Diamond Sword");
        assertOutput(run("bob click 11"), "That listing no longer exists.");
        assertOutput(run("balance bob"), "$500.00");
        assertOutput(run("balance carol"), "$400.00");
    }

    @Test
    void cancelExpireClaimAndRestart() {
        // Listings expire after 2 seconds, but expiry is only applied by the check every 30
        // seconds.
        start("auction.default-duration-seconds: 2", "auction.expiry-check-seconds: 30");
        players("alice hold DIAMOND_SWORD", "alice /ah sell 100", "alice hold DIRT 10", "alice /ah sell 5",
                "alice hold BREAD", "alice /ah sell 7");
        run("alice /ah my");
        run("alice click 0");
        List<String> out = run("alice click 11");
        assertOutput(out, "Your listing of Bread was cancelled and returned.");
        assertOutput(run("alice inv"), "BREAD");
        // Three listings minus the cancelled bread leaves 2 to be loaded.
        restart();
        assertOutput(server.output(), "Loaded 2 auction listings.");
        // Players join again, since the restart leaves none online.
        players();
        // Real time must pass the 2-second duration before the check runs.
        try { Thread.sleep(2100); } catch (InterruptedException e) { throw new AssertionError(e); }
        // 30 seconds at 20 ticks per second is 600 ticks.
        server.tick(600); // the expiry check, every 30 s
        assertFalse(has(run("bob /ah"), "DIAMOND_SWORD"));
        out = run("alice /ah expired");
        assertOutput(out, "0: DIRT");
        assertOutput(out, "1: DIAMOND_SWORD");
        assertOutput(run("alice click 1"), "You got back Diamond Sword.");
        // Slot 49 claims every remaining expired listing; only the dirt listing is left, hence 1.
        assertOutput(run("alice click 49"), "You got back 1 items.");
        out = run("alice inv");
        assertTrue(has(out, "DIAMOND_SWORD") && has(out, "DIRT x10"));
    }

    @Test
    void shulkerPreview() {
        start();
        players();
        // Builds a shulker box holding 5 diamonds so the preview has something to show.
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        meta.setBlockState(state);
        box.setItemMeta(meta);
        Bukkit.getPlayer("alice").getInventory().setItemInMainHand(box);
        run("alice /ah sell 10");
        assertOutput(run("bob /ah"), "Shift-click to see inside");
        // A shift-click opens the contents view instead of the confirm menu.
        List<String> out = run("bob click 0 shift");
        assertOutput(out, "[bob sees] Shulker contents (27)");
        assertOutput(out, "0: DIAMOND x5");
        // Slot 26 of the contents view leads on to buying.
        assertOutput(run("bob click 26"), "Confirm purchase");
    }

    @Test
    void offByConfigOrWithoutEconomy() {
        // Two servers in one test: first turned off by config, then started without Vault.
        start("auction.enabled: false");
        run("join alice");
        assertOutput(run("alice /ah my"), "The auction house is disabled.");
        server.stop();
        startWithout(List.of("Vault"));
        run("join alice");
        assertOutput(run("alice /ah sell 5"), "The auction house needs Vault and an economy plugin.");
    }

    @Test
    void categories() {
        // Checks category matching on bare item stacks, without any server command.
        for (Material m : List.of(Material.DIAMOND_SWORD, Material.IRON_AXE, Material.STONE_PICKAXE, Material.BOW,
                Material.SHEARS, Material.FISHING_ROD, Material.MACE, Material.TRIDENT)) {
            assertTrue(AuctionCategory.TOOLS_AND_WEAPONS.matches(new ItemStack(m)), m.name());
        }
        ItemStack dirt = new ItemStack(Material.DIRT);
        ItemStack bread = new ItemStack(Material.BREAD);
        assertTrue(AuctionCategory.BLOCKS.matches(dirt) && !AuctionCategory.BLOCKS.matches(bread));
        assertTrue(AuctionCategory.CONSUMABLES_AND_MISC.matches(bread) && !AuctionCategory.CONSUMABLES_AND_MISC.matches(dirt));
        assertFalse(AuctionCategory.CONSUMABLES_AND_MISC.matches(new ItemStack(Material.BOW)));
    }
}
