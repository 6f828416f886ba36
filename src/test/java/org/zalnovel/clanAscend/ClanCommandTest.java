/*
 * Tests the /clan and /clanadmin commands end to end. It covers membership changes and how they
 * survive a restart, and admin actions such as adding members, the one-time web login link, and
 * disband deleting the clan's file. It also covers the refusal messages for tag length, duplicate
 * names, invites, a full clan and ranks. Results are checked both in the chat output and in the
 * Clan objects looked up through StorageTest.clan and uuid.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.*;
import static org.zalnovel.clanAscend.StorageTest.clan;
import static org.zalnovel.clanAscend.StorageTest.uuid;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClanCommandTest extends ServerTestBase {

    /**
     * Each name joins as an online player, in the order given.
     */
    private void players(String... names) {
        for (String name : names) run("join " + name);
    }

    @Test
    void membershipFlowSurvivesRestart() {
        start();
        players("alice", "bob", "carol");
        assertOutput(run("alice /clan create Wolves WLF"), "[to alice] [ClanAscend] Clan Wolves was created successfully with tag [WLF].");
        assertOutput(run("alice /clan invite bob"), "[to bob] [ClanAscend] You have been invited to join Wolves by alice!");
        assertOutput(run("bob /clan join Wolves"), "[to bob] [ClanAscend] You joined clan Wolves!");
        // Each promote raises a member by one rank, from member to officer to co-leader, and
        // demote lowers them by one.
        assertOutput(run("alice /clan promote bob"), "[to bob] [ClanAscend] You have been promoted to Officer.");
        assertOutput(run("alice /clan promote bob"), "bob has been promoted to Co-Leader.");
        assertOutput(run("alice /clan demote bob"), "bob has been demoted to Officer.");
        // Bob, now an officer, may invite carol and kick her, since she ranks below him.
        run("bob /clan invite carol");
        run("carol /clan join Wolves");
        assertOutput(run("bob /clan kick carol"), "[to carol] [ClanAscend] You have been kicked from clan Wolves.");
        run("alice /clan invite carol");
        // Joining with the lower-case name "wolves" still finds the clan.
        run("carol /clan join wolves");
        assertOutput(run("carol /clan leave"), "[to carol] [ClanAscend] You left clan Wolves!");
        // After a restart the stored roles come back, and carol, who left, is no longer a member.
        restart();
        assertEquals("leader", clan("Wolves").getMemberRole(uuid("alice")));
        assertEquals("officer", clan("Wolves").getMemberRole(uuid("bob")));
        assertFalse(clan("Wolves").isMember(uuid("carol")));
        players("alice");
        // Only alice has rejoined, yet the info shows 2 members, so offline bob is counted. The
        // limit of 20 is the one used when the config does not override it.
        assertOutput(run("alice /clan info"), "Members: 2/20");
    }

    @Test
    void adminCommands() throws Exception {
        start();
        players("alice", "bob", "carol");
        // Making carol an operator lets her run /clanadmin as a player.
        run("op carol");
        run("alice /clan create Wolves WLF");
        // Run from the console, the notice goes to the added player. Run by an operator, the
        // confirmation goes to that operator.
        assertOutput(run("console /clanadmin addmember Wolves bob"), "[to bob] [ClanAscend] You have been added to clan Wolves by an administrator.");
        run("bob /clan leave");
        assertOutput(run("carol /clanadmin addmember Wolves bob"), "[to carol] [ClanAscend] bob has been added to clan Wolves.");
        assertEquals("Wolves", clan("Wolves").getName());
        assertTrue(clan("Wolves").isMember(uuid("bob")));
        // A player the server has never seen keeps the name the admin typed.
        run("console /clanadmin addmember Wolves ghost");
        // Tab completion for kick offers ghost, a member the server has never seen, by the name
        // the admin typed.
        assertOutput(run("alice tab /clan kick "), "ghost");
        assertOutput(run("alice /clan kick ghost"), "ghost has been kicked");
        assertOutput(run("console /clanadmin reload"), "reloaded successfully");
        List<String> web = run("console /clanadmin web");
        String url = web.stream().filter(l -> l.contains("http://")).findFirst().orElseThrow();
        HttpURLConnection login = (HttpURLConnection) URI.create(url.substring(url.indexOf("http://"))).toURL().openConnection();
        // Redirects are not followed, so the 303 answer of the login link is seen directly.
        login.setInstanceFollowRedirects(false);
        assertEquals(303, login.getResponseCode(), "the link logs in once");
        // Each clan is stored as clans/<id>.yml in the plugin folder.
        File file = new File(dir, "plugins/ClanAscend/clans/" + clan("Wolves").getId() + ".yml");
        assertTrue(file.exists());
        // An admin disband notifies the leader, removes the clan from lookups and deletes its
        // file.
        List<String> out = run("console /clanadmin disband Wolves");
        assertOutput(out, "[to alice] [ClanAscend] Your clan has been disbanded by an administrator.");
        assertOutput(out, "Clan Wolves has been disbanded.");
        assertNull(clan("Wolves"));
        assertFalse(file.exists());
    }

    @Test
    void membershipRules() {
        // The member limit is lowered to 2 so that a third member finds the clan full.
        start("clans.default-max-members: 2");
        players("alice", "bob", "carol", "dave");
        // The tag length must be from 2 to 6 characters: "W" has 1 and "WOLVESX" has 7.
        assertOutput(run("alice /clan create Wolves W"), "The tag must be between 2 and 6 characters.");
        assertOutput(run("alice /clan create Wolves WOLVESX"), "The tag must be between 2 and 6 characters.");
        run("alice /clan create Wolves WLF");
        assertOutput(run("alice /clan create Bears BRS"), "You are already in a clan!");
        // "wolves" collides with the existing "Wolves", so name clashes ignore case.
        assertOutput(run("bob /clan create wolves WF"), "A clan with that name already exists!");
        assertOutput(run("bob /clan join Wolves"), "You need an invite to join Wolves.");
        // An open clan lets bob join without an invite. Carol would be the third member and is
        // refused at a limit of 2.
        clan("Wolves").setOpen(true);
        run("bob /clan join Wolves");
        assertOutput(run("carol /clan join Wolves"), "Clan Wolves is full.");
        // Rank order: member < officer < co-leader < leader.
        assertOutput(run("bob /clan kick alice"), "[to bob] [ClanAscend] You don't have permission to do this!");
        // Bob, a plain member, may not promote anyone, himself included.
        assertOutput(run("bob /clan promote bob"), "You don't have permission to do this!");
        assertOutput(run("alice /clan demote alice"), "You cannot demote the leader.");
        assertOutput(run("alice /clan demote bob"), "bob is already at the lowest rank.");
        // Two promotes take bob to co-leader, and a third one is refused because the leader rank
        // is not reachable by promotion.
        run("alice /clan promote bob");
        run("alice /clan promote bob");
        assertOutput(run("alice /clan promote bob"), "bob is already at the highest rank.");
        // Even a co-leader cannot demote the leader.
        assertOutput(run("bob /clan demote alice"), "You cannot demote the leader.");
        assertOutput(run("alice /clan leave"), "You cannot leave your own clan!");
        // For the leader, disband opens a menu ("[alice sees]") instead of disbanding at once.
        assertOutput(run("alice /clan disband"), "[alice sees]");
        assertOutput(run("bob /clan disband"), "You are not the clan leader!");
        assertOutput(run("alice /clan nonsense"), "Unknown command. Use /clan help.");
        // Tab completion of "pro" offers promote.
        assertOutput(run("alice tab /clan pro"), "promote");
    }
}
