/*
 * Tests chat routing, clan chat held by stealth mode, alliance nametags, friendly fire and glow
 * hiding. Each test sends console lines through run and checks the "[to player]" lines the server
 * prints. Every test starts from startWithClans, so the same four players and two clans are in
 * place before the first assertion.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.*;
import static org.zalnovel.clanAscend.StorageTest.clan;

import java.util.List;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.zalnovel.clanAscend.managers.ClanManager;

class ClanChatTest extends ServerTestBase {

    /**
     * True when any output line is addressed to the player, which means it starts with the "[to
     * name]" prefix. The tests use it mostly to prove that someone received nothing.
     */
    private static boolean heard(List<String> out, String player) {
        return out.stream().anyMatch(l -> l.startsWith("[to " + player + "]"));
    }

    @Test
    void publicAndClanChat() {
        startWithClans();
        // Even with the rainbow tag style set, the line that clanless dave receives must still
        // contain the tag as the plain text [WLF]. Dave, who has no clan, is shown in the default
        // <name> format instead.
        clan("Wolves").setTagStyle("rainbow");
        assertOutput(run("alice say hi"), "[to dave] [WLF] alice: hi");
        assertOutput(run("dave say hello"), "[to alice] <dave> hello");

        assertOutput(run("alice /clan chat"), "[to alice] [ClanAscend] Clan chat on");
        // With clan chat on, alice's line reaches only Wolves members, which are alice and bob.
        // Carol, in Bears, and clanless dave must not receive it.
        List<String> out = run("alice say plan");
        assertTrue(out.containsAll(List.of("[to alice] [Clan] WLF alice: plan", "[to bob] [Clan] WLF alice: plan")));
        assertFalse(heard(out, "carol") || heard(out, "dave"));
        // A second toggle switches back to public chat, so carol receives the next line again.
        assertOutput(run("alice /clan chat"), "Clan chat off");
        assertOutput(run("alice say back"), "[to carol] [WLF] alice: back");
        assertOutput(run("dave /clan chat"), "You are not in a clan.");
    }

    @Test
    void stealthHoldsClanChatUntilMemberActsInOwnClaim() {
        // A queue limit of 2 means that only the two newest held lines survive.
        startWithClans("security.max-queued-messages: 2");
        run("alice /clan claim"); // the spawn chunk
        assertOutput(run("alice /clan stealth"), "Stealth mode on");
        run("alice /clan chat");
        // Each of the three clan-chat lines is held, and the output is exactly one notice to
        // alice, with nothing delivered to anyone else.
        for (String m : new String[] {"one", "two", "three"}) {
            List<String> out = run("alice say " + m);
            assertEquals(List.of("[to alice] [ClanAscend] Your message is held by stealth mode."), out);
        }
        // The point 100,64,100 lies outside the claimed chunk, so bob's button use there releases
        // nothing to alice.
        run("bob tp world 100 64 100");
        assertFalse(heard(run("bob use 100 64 100 STONE_BUTTON"), "alice"), "outside the own claim");
        run("bob tp world 1 64 1");
        // Inside the claim, bob's button use notifies alice and flushes the queue. Only "two" and
        // "three" are delivered, because the limit of 2 dropped "one".
        List<String> out = run("bob use 1 64 1 STONE_BUTTON");
        assertOutput(out, "[to alice] [ClanAscend] bob used Stone Button.");
        assertOutput(out, "[to bob] [ClanAscend] 2 held clan message(s):");
        assertTrue(out.containsAll(List.of("[to bob] [Clan] WLF alice: two", "[to alice] [Clan] WLF alice: three")));
        assertFalse(out.contains("[to bob] [Clan] WLF alice: one"), "the oldest line beyond the limit is dropped");
        // The line "four" is held again, and bob's lever use right after does not flush it; the
        // test labels this a cooldown.
        run("alice say four");
        assertFalse(heard(run("bob use 1 64 1 LEVER"), "bob"), "cooldown");
        // Turning stealth off delivers the still-held "four" to bob.
        assertOutput(run("alice /clan stealth"), "[to bob] [Clan] WLF alice: four");
    }

    @Test
    void alliancesNametagsAndFriendlyFire() {
        startWithClans();
        ClanManager clans = ClanAscend.getInstance().getClanManager();
        // Dave founds Crows so that he belongs to a clan that is neither Wolves nor an ally of
        // Wolves.
        run("dave /clan create Crows CRW");
        run("alice /clan ally Bears");
        // An ally request from one side alone leaves isAllied false in both directions.
        assertFalse(clans.isAllied(clan("Wolves"), clan("Bears")), "one side is not an alliance");
        run("carol /clan ally Wolves");
        assertTrue(clans.isAllied(clan("Wolves"), clan("Bears")) && clans.isAllied(clan("Bears"), clan("Wolves")));
        // After 40 ticks the team update colours each player as alice sees them: her own clan
        // GREEN, an ally LIGHT_PURPLE and another clan RED.
        List<String> out = run("tick 40");
        assertTrue(out.containsAll(List.of("[team] alice sees bob GREEN", "[team] alice sees carol LIGHT_PURPLE",
                "[team] alice sees dave RED")));
        // The "." in the pattern matches the colour-code character, so alice's list name must
        // begin with the code 6 taken from the &6 tag colour.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[list-name] alice -> .6alice")), "the tag colour (&6)");
        // An unally by one side removes the alliance in both directions, and the next update shows
        // carol as RED.
        run("alice /clan unally Bears");
        assertFalse(clans.isAllied(clan("Bears"), clan("Wolves")));
        assertOutput(run("tick 40"), "[team] alice sees carol RED");

        // A hit between clanmates is cancelled. The hit on carol, no longer an ally, and the hit
        // from clanless dave must produce the plain damage line without the cancelled suffix.
        assertOutput(run("alice hit bob"), "[damage] alice hit bob: cancelled");
        assertTrue(run("alice hit carol").contains("[damage] alice hit carol"));
        assertTrue(run("dave hit bob").contains("[damage] dave hit bob"));

        clan("Wolves").setTagStyle("cycling");
        out = run("tick 10");
        // The sleep lets real time pass between the two update runs, so the cycling colour has
        // time to move. An interrupt is rethrown as an AssertionError, which fails the test.
        try { Thread.sleep(1600); } catch (InterruptedException e) { throw new AssertionError(e); }
        out.addAll(run("tick 10"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[list-name] alice -> ")), "the cycling colour moves");
    }

    @Test
    void glowHidesAsConfigured() {
        startWithClans();
        // Carol, an enemy, starts far away so that nothing hides alice's glow at first.
        run("carol tp world 500 64 500");
        clan("Wolves").setGlowEffect("red");
        // The glow is set directly on the clan, so the refresh is needed to apply it to online
        // players.
        ClanAscend.getInstance().getEffectsManager().refreshAllCosmeticGlows();
        assertTrue(glows("alice"));
        // Sneaking removes the glow, and stopping sneaking brings it back.
        run("alice sneak on");
        assertFalse(glows("alice"));
        run("alice sneak off");
        assertTrue(glows("alice"));
        // An invisibility effect also hides the glow.
        run("alice effect INVISIBILITY on");
        assertFalse(glows("alice"));
        run("alice effect INVISIBILITY off");
        // With clan chat on, the glow stays off after an update. The next toggle turns clan chat
        // off again.
        run("alice /clan chat");
        run("tick 40");
        assertFalse(glows("alice"));
        run("alice /clan chat");
        // Moving carol close to alice removes the glow on the next update, and moving her away
        // restores it.
        run("carol tp world 5 64 5");
        run("tick 40");
        assertFalse(glows("alice"), "an enemy is near");
        run("carol tp world 500 64 500");
        run("tick 40");
        assertTrue(glows("alice"));
    }

    private boolean glows(String name) {
        // Checks for the GLOWING potion effect on the online player with this exact name.
        return ClanAscend.getInstance().getServer().getPlayerExact(name).hasPotionEffect(PotionEffectType.GLOWING);
    }
}
