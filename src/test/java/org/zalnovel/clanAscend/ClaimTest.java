/*
 * Tests land claims through player commands on a server started with clans already present:
 * claiming and unclaiming, the rules that refuse a claim, block protection, entry messages and
 * what happens after a restart or a disband. Chunk coordinates are block coordinates divided by 16
 * and rounded down, so 100 gives 6, 111 gives 6, 112 gives 7 and -1 gives -1. From the assertions,
 * alice and bob are both in Wolves, alice may claim and bob may not, and dave is in no clan.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.*;
import static org.zalnovel.clanAscend.StorageTest.clan;

import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class ClaimTest extends ServerTestBase {

    @Test
    void claimProtectsAndSurvivesRestart() {
        startWithClans();
        run("alice tp world 100 64 100");
        // 100 / 16 = 6.25, so the chunk is (6, 6).
        assertOutput(run("alice /clan claim"), "[to alice] [ClanAscend] You claimed chunk (6, 6)!");
        assertEquals(List.of("world,6,6"), ClanAscend.getInstance().getClaimManager().getClaims(clan("Wolves").getId()));
        assertEquals(1, clan("Wolves").getClaimCount());
        restart();
        // Players join again, since the restart leaves none online.
        for (String p : new String[] {"alice", "bob", "carol", "dave"}) run("join " + p);
        for (String intruder : new String[] {"carol", "dave"}) {
            assertOutput(run(intruder + " break 100 64 100 STONE"), "STONE at 100 64 100: cancelled");
            // Block 111, 96 is still in chunk (6, 6), so the message names the owning clan.
            assertOutput(run(intruder + " place 111 70 96 DIRT"), "[to " + intruder + "] [ClanAscend] This land belongs to clan Wolves.");
            assertOutput(run(intruder + " use 100 64 100 LEVER"), ": cancelled");
        }
        assertTrue(run("bob break 100 64 100 STONE").contains("[block] bob break STONE at 100 64 100"));
        // Block 112 is in chunk 7, outside the claim.
        assertTrue(run("carol break 112 64 100 STONE").contains("[block] carol break STONE at 112 64 100"));

        assertOutput(run("carol tp world 100 64 100"), "[to carol] [ClanAscend] You entered the land of clan Wolves.");
        // A move within the same chunk crosses no boundary, so no message is sent.
        assertFalse(run("carol tp world 101 64 101").stream().anyMatch(l -> l.startsWith("[to carol]")));
        assertOutput(run("carol tp world 300 64 300"), "[to carol] [ClanAscend] You entered the wilderness.");
        assertEquals(clan("Wolves"), ClanAscend.getInstance().getClanManager().getClanAtLocation(
                new Location(ClanAscend.getInstance().getServer().getWorld("world"), 96, 64, 111)));

        ClanAscend.getInstance().getClanManager().disbandClan(clan("Wolves"), "test");
        // Disbanding releases the clan's claims, so the same block can be broken.
        assertTrue(run("carol break 100 64 100 STONE").contains("[block] carol break STONE at 100 64 100"));
        assertEquals(0, ClanAscend.getInstance().getClaimManager().getClaimCount(clan("Bears").getId()));
    }

    @Test
    void claimRules() {
        startWithClans("claims.max-per-clan: 1");
        assertOutput(run("bob /clan claim"), "[to bob] [ClanAscend] You don't have permission to do this!");
        assertOutput(run("dave /clan claim"), "[to dave] [ClanAscend] You are not in a clan.");
        run("alice /clan claim");
        // Rounding down puts -1 in chunk -1, not 0.
        run("carol tp world -1 64 -1");
        assertOutput(run("carol /clan claim"), "[to carol] [ClanAscend] You claimed chunk (-1, -1)!");
        run("carol tp world 5 64 5");
        // Block 5, 5 lies in chunk (0, 0), already claimed by alice.
        assertOutput(run("carol /clan claim"), "This chunk is already claimed!");
        assertOutput(run("carol /clan unclaim"), "This chunk is not claimed by your clan!");
        run("alice tp world 40 64 40");
        // The limit of 1 is used by chunk (0, 0).
        assertOutput(run("alice /clan claim"), "Your clan has reached the maximum claim limit (1)!");
        run("alice tp world 0 64 0");
        assertOutput(run("alice /clan unclaim"), "[to alice] [ClanAscend] You unclaimed chunk (0, 0)!");
        assertEquals(0, clan("Wolves").getClaimCount());
    }

    @Test
    void claimsDisabled() {
        startWithClans("claims.enabled: false");
        // With claims off there is no claim manager at all, so Clan.getClaimCount returns 0 and no
        // land is protected.
        assertNull(ClanAscend.getInstance().getClaimManager());
        assertOutput(run("alice /clan claim"), "[to alice] [ClanAscend] Claims are disabled on this server.");
        assertTrue(run("carol break 0 64 0 STONE").contains("[block] carol break STONE at 0 64 0"));
    }
}
