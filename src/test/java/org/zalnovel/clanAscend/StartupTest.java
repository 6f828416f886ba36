package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The plugin enables in the stand-in with every part built and wired, and disables again. */
class StartupTest extends ServerTestBase {

    @Test
    void enablesAndDisables() {
        start();
        List<String> log = server.output();
        assertOutput(log, "ClanAscend v1.0.0 enabled.");
        // The whole log is the failure message, so a failing run shows which line matched.
        assertTrue(log.stream().noneMatch(l -> l.contains("Error initializing") || l.contains("not registered")
                || l.contains("Error registering")), String.join("\n", log));
        ClanAscend plugin = ClanAscend.getInstance();
        Stream.of(plugin.getClanManager(), plugin.getDataManager(), plugin.getDatabaseManager(), plugin.getClaimManager(),
                plugin.getPowerManager(), plugin.getLeaderboardManager(), plugin.getEffectsManager(), plugin.getGlowManager(),
                plugin.getSecurityManager(), plugin.getGUIConfig(), plugin.getClanGUI(), plugin.getEconomyManager(),
                plugin.getAuctionManager(), plugin.getWebManager(), plugin.getClanChatListener(), plugin.getClanTagListener(),
                ClanAscend.getAPI()).forEach(manager -> assertNotNull(manager));
        for (String file : new String[] {"config.yml", "gui.yml", "lang/messages_en.yml", "www/index.html"}) {
            // Each path is relative to the plugin's data folder inside the test directory; a
            // missing file fails with its own name as the message.
            assertTrue(new File(dir, "plugins/ClanAscend/" + file).isFile(), file);
        }
        run("join alice");
        assertOutput(run("alice /clan help"), "[to alice]");
        assertOutput(run("alice /ah sell"), "[to alice]");
        // The console's reply must hold a one-time login link for the web panel, the same link
        // WebTest takes its token from.
        assertOutput(run("console /clanadmin web"), "/login?token=");
        server.stop();
        assertOutput(server.output(), "ClanAscend disabled.");
    }
}
