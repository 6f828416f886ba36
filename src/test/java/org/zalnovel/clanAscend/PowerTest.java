/*
 * Tests how clan power moves: on kills, which also count member kills and deaths; on a timer for
 * clans with members online; and on KOTH captures, which add to captures and experience. Every
 * test uses the startWithClans layout, and some restart to confirm the values were saved.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.*;
import static org.zalnovel.clanAscend.StorageTest.clan;
import static org.zalnovel.clanAscend.StorageTest.uuid;

import org.junit.jupiter.api.Test;
import org.zalnovel.clanAscend.objects.Clan;

class PowerTest extends ServerTestBase {

    @Test
    void killMovesPowerAndStats() {
        startWithClans();
        // An enemy kill raises the killer's clan from 100 to 110 and lowers the victim's clan from
        // 100 to 95. It also adds one kill and one death to the members.
        run("alice kill carol");
        assertEquals(110, clan("Wolves").getPower());
        assertEquals(95, clan("Bears").getPower());
        assertEquals(1, clan("Wolves").getMember(uuid("alice")).getKills());
        assertEquals(1, clan("Bears").getMember(uuid("carol")).getDeaths());
        assertOutput(run("alice /clan info"), "110");
        assertOutput(run("alice /clan top"), "110");
        restart();
        assertEquals(110, clan("Wolves").getPower(), "power is saved");
    }

    @Test
    void powerRules() {
        startWithClans();
        Clan wolves = clan("Wolves");
        Clan bears = clan("Bears");
        run("alice kill bob"); // a clanmate: a death for bob, no gain or kill for alice
        // Bob's clan loses 5 although the killer is a clanmate.
        assertEquals(95, wolves.getPower());
        assertEquals(0, wolves.getMember(uuid("alice")).getKills());
        assertEquals(1, wolves.getMember(uuid("bob")).getDeaths());
        run("alice /clan ally Bears");
        run("carol /clan ally Wolves");
        run("carol kill alice"); // an ally: no gain
        // Bears stay at 100 and carol gets no kill credit for killing an ally.
        assertEquals(100, bears.getPower());
        assertEquals(0, bears.getMember(uuid("carol")).getKills());
        run("dave kill carol"); // a clanless killer: the victim still loses
        assertEquals(95, bears.getPower());
        // A gain is capped at the maximum: max-3 plus 10 ends at exactly max.
        wolves.setPower(wolves.getMaxPower() - 3);
        run("alice kill dave");
        assertEquals(wolves.getMaxPower(), wolves.getPower());
        // A loss stops at zero: 2 minus 5 ends at 0.
        bears.setPower(2);
        run("dave kill carol");
        assertEquals(0, bears.getPower());
    }

    @Test
    void onlineClansGainPowerOnTimer() {
        startWithClans("power.online-interval-seconds: 1", "power.online-gain: 2");
        run("quit carol");
        // At 1 second per interval, 20 ticks give Wolves one gain of 2, although two of its
        // members are online. Bears, whose only member quit, gain nothing.
        server.tick(20);
        assertEquals(102, clan("Wolves").getPower(), "once per clan, however many members are online");
        assertEquals(100, clan("Bears").getPower());
    }

    @Test
    void kothCaptureAddsPointsToCapturersClan() {
        startWithClans();
        assertOutput(server.output(), "AxKoth detected");
        run("koth alice Center");
        run("koth dave Center");
        run("koth - Center");
        // After the koth lines on zone Center, Wolves, alice's clan, is credited with one capture
        // and one experience point. Bears get nothing.
        assertEquals(1, clan("Wolves").getKothCaptures());
        assertEquals(1, clan("Wolves").getExperience());
        assertEquals(0, clan("Bears").getKothCaptures() + clan("Bears").getExperience());
        restart();
        // Both KOTH counts survive the restart.
        assertEquals(1, clan("Wolves").getKothCaptures());
        assertEquals(1, clan("Wolves").getExperience());
    }
}
