/*
 * Tests the clan menus by opening them with commands and sending click lines with slot numbers.
 * Each rendered menu is matched as "[name sees] Title (size)" lines and "slot: ITEM xN "name" |
 * lore" lines. The tests cover moving between menus, settings that take the next chat line,
 * cosmetics, the clan chest kept across a restart, and the disband confirmation. They also cover
 * features that are turned off. The wolves helper gives every test the same starting clan, and
 * restart checks what was saved.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.*;
import static org.zalnovel.clanAscend.StorageTest.clan;

import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.zalnovel.clanAscend.utils.InventorySerializer;

/** The clan menus, driven through the console as a player would: /clan, clicks and chat lines. */
class ClanGUITest extends ServerTestBase {

    /** alice leads Wolves [WLF], bob is a member. */
    private void wolves(String... config) {
        // Config overrides are written before the server starts and before any player joins.
        start(config);
        run("join alice");
        run("join bob");
        run("alice /clan create Wolves WLF");
        run("alice /clan invite bob");
        run("bob /clan join Wolves");
    }

    private static void assertNoOutput(List<String> out, String contains) {
        // This is the inverse of assertOutput. The failure message, which shows the whole output,
        // is only built when the check fails.
        assertTrue(out.stream().noneMatch(l -> l.contains(contains)), () -> "unexpected '" + contains + "' in " + out);
    }

    @Test
    void everyMenuLeadsWhereItsButtonsSay() {
        // A teleport delay of 1 second lets the home teleport finish within the 20 ticks run
        // later.
        wolves("clan-home.teleport-delay-seconds: 1");
        // Claiming alice's chunk gives the claims menu one entry to list.
        run("alice /clan claim");
        List<String> main = run("alice /clan");
        assertOutput(main, "[alice sees] Clan Wolves (27)");
        assertOutput(main, "10: PLAYER_HEAD x1 \"Members\"");
        // A click in the menu or in the player's inventory moves nothing.
        run("alice give DIAMOND 1");
        // Slot 54 lies past the 27 menu slots, in alice's own inventory, where the diamond sits at
        // index 0. Neither this shift-click nor a click on menu slot 4 may move the diamond or put
        // an item on the cursor, so it stays at index 0.
        assertNoOutput(run("alice click 54 shift"), "DIAMOND");
        assertNoOutput(run("alice click 4"), "cursor");
        assertOutput(run("alice inv"), "0: DIAMOND x1");

        // The Members button lists bob at slot 1, and clicking him opens his manage menu.
        assertOutput(run("alice click 10"), "1: PLAYER_HEAD x1 \"bob\" | Role: member");
        assertOutput(run("alice click 1"), "[alice sees] Manage bob (27)");
        // In the manage menu, slot 11 promotes and slot 13 demotes. Each change is reached again
        // from the main menu.
        assertOutput(run("alice click 11"), "[to bob] [ClanAscend] You have been promoted to Officer.");
        run("alice /clan");
        run("alice click 10");
        run("alice click 1");
        assertOutput(run("alice click 13"), "[to bob] [ClanAscend] You have been demoted to Member.");
        run("alice /clan");
        run("alice click 10");
        run("alice click 1");
        // Slot 22 of the manage menu goes to the 54-slot member list, and slot 49 there goes back
        // to the main menu.
        assertOutput(run("alice click 22"), "[alice sees] Members of Wolves (54)");
        assertOutput(run("alice click 49"), "[alice sees] Clan Wolves (27)");
        // The claims menu shows the claimed chunk as a map named with its world and chunk
        // coordinates.
        assertOutput(run("alice click 11"), "0: FILLED_MAP x1 \"world (0, 0)\"");
        run("alice click 49");
        // Slot 16 opens the clan list with Wolves at slot 0. Clicking it shows the members, and
        // two back clicks return through the list to the main menu.
        assertOutput(run("alice click 16"), "0: WHITE_BANNER x1 \"Wolves [WLF]\"");
        assertOutput(run("alice click 0"), "0: PLAYER_HEAD x1 \"alice\" | Role: leader");
        assertOutput(run("alice click 49"), "[alice sees] Clans (54)");
        assertOutput(run("alice click 49"), "[alice sees] Clan Wolves (27)");

        // Slot 15 opens the home menu, which shows that no home is set yet. Its own slot 15 sets
        // the home at alice's position.
        assertOutput(run("alice click 15"), "11: ENDER_PEARL x1 \"Teleport home\" | Home: not set");
        assertOutput(run("alice click 15"), "[to alice] [ClanAscend] Clan home set successfully!");
        run("alice tp world 100 64 100");
        run("alice /clan");
        run("alice click 15");
        // After alice moves away, the teleport waits the configured 1 second, which is 20 ticks.
        assertOutput(run("alice click 11"), "Teleporting to clan home in 1 seconds...");
        assertOutput(run("tick 20"), "[to alice] [ClanAscend] You have been teleported to your clan home.");

        // A member without a clan sees the clan list; another clan's members lead back to it, and
        // its own back button just closes it.
        run("bob /clan leave");
        assertOutput(run("bob /clan"), "[bob sees] Clans (54)");
        assertOutput(run("bob click 0"), "[bob sees] Members of Wolves (54)");
        assertOutput(run("bob click 49"), "[bob sees] Clans (54)");
        assertOutput(run("bob click 49"), "[bob closed] Clans");
    }

    @Test
    void settingsTakeTheNextChatLine() {
        // The settings menu is main-menu slot 12, and its slot 10 asks for a description.
        wolves();
        run("join carol");
        // Carol's clan Owls gives the rename case an existing name to clash with.
        run("carol /clan create Owls OWL");
        run("alice /clan");
        run("alice click 12");
        assertOutput(run("alice click 10"), "[to alice] [ClanAscend] Type the new clan description in chat, or cancel.");
        // The next chat line is taken as the description and is not broadcast to bob or carol.
        List<String> said = run("alice say We hunt at night");
        assertOutput(said, "[to alice] [ClanAscend] Clan description set to: We hunt at night");
        assertNoOutput(said, "[to bob]");
        assertNoOutput(said, "[to carol]");

        // Each row holds a settings slot, the chat reply and the expected answer. The member limit
        // must be a whole number of at least 2, so "abc" and "1" fail and "30" passes. A rename
        // must be a free name of one word. "cancel" aborts a prompt.
        String[][] cases = {
                {"11", "abc", "Type a whole number of at least 2."},
                {"11", "1", "Type a whole number of at least 2."},
                {"11", "30", "Member limit set to 30."},
                {"12", "Owls", "A clan with that name already exists!"},
                {"12", "Grey Wolves", "The clan name must be one word."},
                {"12", "Bears", "Clan renamed to Bears."},
                {"10", "cancel", "Change cancelled."},
        };
        // The rename to Bears happens inside this loop, so the later rows and every step after it
        // act on Bears.
        for (String[] c : cases) {
            run("alice /clan");
            run("alice click 12");
            run("alice click " + c[0]);
            assertOutput(run("alice say " + c[1]), c[2]);
        }
        run("alice /clan");
        run("alice click 12");
        // Settings slot 14 opens the tag menu, which shows the current tag. Its slot 15 asks for a
        // new one, and "TOOLONGTAG", at 10 characters, is refused.
        assertOutput(run("alice click 14"), "11: NAME_TAG x1 \"Current tag: WLF\"");
        run("alice click 15");
        assertOutput(run("alice say TOOLONGTAG"), "The tag must be between 2 and 6 characters.");
        run("alice /clan");
        run("alice click 12");
        run("alice click 14");
        run("alice click 15");
        assertOutput(run("alice say BRS"), "Clan tag set to BRS.");
        // Once the tag is accepted the prompt is over, so "hello" goes out as ordinary chat.
        assertOutput(run("alice say hello"), "hello");

        // A plain member may not change settings.
        run("bob /clan");
        // A plain member is refused the settings menu.
        assertOutput(run("bob click 12"), "[to bob] [ClanAscend] You don't have permission to do this!");
        // After the restart, no clan is found under the old name. The description, member limit
        // and tag all come back under Bears.
        restart();
        assertNull(clan("Wolves"));
        assertEquals("We hunt at night", clan("Bears").getDescription());
        assertEquals(30, clan("Bears").getMaxMembers());
        assertEquals("BRS", clan("Bears").getTag());
    }

    @Test
    void cosmeticsChangeTheClan() {
        wolves();
        List<String> menu = run("alice /clan cosmetics");
        assertOutput(menu, "[alice sees] Cosmetics of Wolves (54)");
        // 16 colours, 7 formats, 6 glows, 19 styles and back; the filler takes the rest.
        assertEquals(54, menu.stream().filter(l -> l.matches(" +\\d+: .*")).count());
        assertOutput(menu, "12: RED_WOOL x1 \"Red\" | Tag colour: Red | Click to select");

        // Choosing Red marks it as Selected at once and recolours alice's list name with §c, which
        // is stored as &c.
        List<String> red = run("alice click 12");
        assertOutput(red, "12: RED_WOOL x1 \"Red\" | Tag colour: Red | Selected");
        assertOutput(red, "[list-name] alice -> \u00a7calice");
        // Slot 19 toggles the bold format: the first click stores "&l" and the second clears it to
        // "".
        run("alice click 19");
        assertEquals("&l", clan("Wolves").getTagFormat());
        run("alice click 19");
        assertEquals("", clan("Wolves").getTagFormat());
        // Choosing the red glow applies the GLOWING effect to alice at once.
        assertOutput(run("alice click 28"), "28: GLOWSTONE_DUST x1 \"Red glow\" | Glow: Red glow | Selected");
        assertTrue(Bukkit.getPlayer("alice").hasPotionEffect(PotionEffectType.GLOWING));
        // The gold gradient at slot 42 is stored as "gradient_gold", as the check after the
        // restart shows.
        assertOutput(run("alice click 42"), "42: ORANGE_DYE x1 \"Gold gradient\" | Tag style: Gold gradient | Selected");
        assertOutput(run("alice click 49"), "[alice sees] Clan Wolves (27)");

        assertOutput(run("bob /clan cosmetics"), "[bob sees] Cosmetics of Wolves (54)");
        // Bob may view the cosmetics but not change them.
        assertOutput(run("bob click 27"), "You don't have permission to do this!");
        restart();
        assertEquals("gradient_gold", clan("Wolves").getTagStyle());
        assertEquals("&c", clan("Wolves").getTagColor());
        assertEquals("red", clan("Wolves").getGlowEffect());
        // A style cleared through the API still lets the menu open.
        ClanAscend.getAPI().getClan("Wolves").setTagStyle(null);
        // The restart took every player offline, so alice has to join again.
        run("join alice");
        assertOutput(run("alice /clan cosmetics"), "[alice sees] Cosmetics of Wolves (54)");
    }

    @Test
    void chestKeepsItemsAcrossRestart() throws IOException {
        wolves();
        run("alice give DIAMOND 5");
        assertOutput(run("alice /clan chest"), "[alice sees] Chest of Wolves (27)");
        // The shift-click moves all 5 diamonds from alice's inventory into chest slot 0.
        assertOutput(run("alice click 54 shift"), "0: DIAMOND x5");
        run("alice close");
        // Closing the chest saves its contents as a Base64 string under the clan setting
        // "clanChest", which is decoded here back into item stacks.
        assertEquals(5, InventorySerializer.itemStackArrayFromBase64((String) clan("Wolves").getSettings().get("clanChest"))[0].getAmount());
        restart();
        run("join bob");
        run("bob /clan");
        // After a restart, member bob opens the same chest through main-menu slot 14 and finds the
        // diamonds.
        assertOutput(run("bob click 14"), "0: DIAMOND x5");
        // Input that is not Base64 raises an IOException instead of returning items.
        assertThrows(IOException.class, () -> InventorySerializer.itemStackArrayFromBase64("not base64!"));
    }

    @Test
    void disbandConfirmsAndDisabledFeaturesSaySo() {
        wolves("clan-chest.enabled: false", "clan-home.enabled: false");
        assertOutput(run("alice /clan chest"), "[to alice] [ClanAscend] The clan chest is disabled.");
        run("alice /clan");
        // The home menu still opens, but teleporting is refused while the feature is off.
        run("alice click 15");
        assertOutput(run("alice click 11"), "[to alice] [ClanAscend] Clan home feature is disabled.");
        run("bob /clan");
        // Main-menu slot 22 is disband, which only the leader may use.
        assertOutput(run("bob click 22"), "[to bob] [ClanAscend] You are not the clan leader!");

        assertOutput(run("alice /clan disband"), "[alice sees] Disband Wolves? (27)");
        // Slot 15 of the confirmation leaves the clan in place.
        run("alice click 15");
        assertNotNull(clan("Wolves"));
        run("alice /clan");
        run("alice click 22");
        // Slot 11 of the confirmation disbands the clan and tells bob.
        assertOutput(run("alice click 11"), "[to bob] [ClanAscend] Your clan Wolves has been disbanded!");
        assertNull(clan("Wolves"));
    }
}
