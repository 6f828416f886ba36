/*
 * Checks that clan data survives a restart when stored in SQLite or MariaDB, and that the plugin
 * keeps using YAML files when the database is off or cannot be reached. roundTrip builds a clan
 * partly through commands and partly by changing the objects directly, saves it, lets a tick pass,
 * restarts, and compares each stored field. The SQLite and MySQL tests call roundTrip first and
 * then carry on against the same running server. The SQLite test also opens the database file with
 * its own JDBC connection to check the player rows, the member rows and what disbanding does to a
 * queued save.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.zalnovel.clanAscend.managers.ClanManager;
import org.zalnovel.clanAscend.objects.Clan;

class StorageTest extends ServerTestBase {

    // The mysql test's server: .ci/mariadb.sh starts one with these defaults.
    static final String DB_PORT = System.getProperty("db.port", System.getenv().getOrDefault("DB_PORT", "3306"));
    /**
     * Both the test's own JDBC connections and the plugin's mysql config use this port: the
     * db.port system property wins over the DB_PORT environment variable, which wins over 3306.
     */
    static final String DB_URL = "jdbc:mariadb://127.0.0.1:" + DB_PORT + "/clanascend";

    static Clan clan(String name) {
        return ClanAscend.getInstance().getClanManager().getClan(name);
    }

    static UUID uuid(String name) {
        return ClanAscend.getInstance().getServer().getOfflinePlayer(name).getUniqueId();
    }

    /** Clans made and changed in game come back from the database after a restart. */
    private void roundTrip(String... config) {
        // Each config argument is one "key: value" line; the database tests use them to pick the
        // backend.
        start(config);
        assertTrue(ClanAscend.getInstance().getDatabaseManager().isConnected());
        run("join alice");
        run("join bob");
        run("join carol");
        run("op alice");
        run("alice /clan create Wolves WLF");
        run("alice /clan invite bob");
        run("bob /clan join Wolves");
        run("alice /clan promote bob");
        // With alice killing carol and carol killing bob, alice must come back with 1 kill and bob
        // with 1 death.
        run("alice kill carol");
        run("carol kill bob");
        // The description and the open setting are changed on the object itself, so the saveClan
        // call below is what must carry them to storage.
        clan("Wolves").setDescription("Night hunters");
        clan("Wolves").getSettings().put("open", true);
        ClanAscend.getInstance().getClanManager().saveClan(clan("Wolves"));
        // Lets a tick pass before the restart, so that a save queued for the next tick is written.
        run("tick 1");
        restart();
        Clan wolves = clan("Wolves");
        assertNotNull(wolves);
        assertEquals("WLF", wolves.getTag());
        assertEquals("leader", wolves.getMemberRole(uuid("alice")));
        assertEquals("officer", wolves.getMemberRole(uuid("bob")));
        assertEquals("bob", wolves.getMember(uuid("bob")).getPlayerName());
        assertEquals(1, wolves.getMember(uuid("alice")).getKills());
        assertEquals(1, wolves.getMember(uuid("bob")).getDeaths());
        assertEquals("Night hunters", wolves.getDescription());
        assertTrue(wolves.isOpen());
        // With a database backend, no clans folder may appear in the data folder.
        assertFalse(new File(dir, "plugins/ClanAscend/clans").exists(), "the YAML path stays unused");
    }

    @Test
    void sqliteRoundTripAndPlayerSync() throws Exception {
        roundTrip("database.enabled: true", "database.type: sqlite");
        run("join dave");
        run("quit dave");
        // Opens the plugin's SQLite file directly, beside the plugin's own connection to it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/ClanAscend/clanascend.db"));
             PreparedStatement ps = c.prepareStatement("SELECT * FROM players WHERE last_seen_name = ?")) {
            ps.setString(1, "dave");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next(), "a joining player is recorded");
            assertEquals(uuid("dave").toString(), rs.getString("player_uuid"));
            assertNotNull(rs.getObject("last_seen_online"), "quitting stamps last_seen_online");
            // An open read would hold SQLite's lock against the plugin's writes below.
            rs.close();

            // A row of another account that once held a name stays with it when the name joins.
            ClanManager clans = ClanAscend.getInstance().getClanManager();
            // A random UUID stands for an earlier account that held the name erin; the erin who
            // joins below gets the server's UUID for that name instead.
            UUID earlier = UUID.randomUUID();
            clan("Wolves").addMember(earlier, "erin");
            clans.saveClan(clan("Wolves"));
            run("tick 1");
            run("join erin");
            try (PreparedStatement member = c.prepareStatement("SELECT player_uuid FROM clan_members WHERE player_name = ?")) {
                member.setString(1, "erin");
                ResultSet row = member.executeQuery();
                assertTrue(row.next());
                // The row still holds the earlier UUID, so the join did not move it to the joining
                // account.
                assertEquals(earlier.toString(), row.getString(1));
            }

            // A save still queued when the clan is disbanded does not write the clan back.
            Clan wolves = clan("Wolves");
            clans.saveClan(wolves);
            // The order matters: the save is queued before the disband, and only afterwards does a
            // tick run.
            clans.disbandClan(wolves, "test");
            run("tick 1");
            try (PreparedStatement row = c.prepareStatement("SELECT id FROM clans WHERE id = ?")) {
                row.setString(1, wolves.getId());
                assertFalse(row.executeQuery().next());
            }
        }
    }

    @Test
    void mysqlRoundTrip() throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "clanascend", "clanascend");
             Statement st = c.createStatement()) {
            // Drops the plugin's tables so the round trip starts from an empty schema; when no
            // server answers, this fails and the test is aborted as skipped, not failed.
            st.executeUpdate("DROP TABLE IF EXISTS clan_members, clans, players");
        } catch (Exception e) {
            Assumptions.abort("no MariaDB on 127.0.0.1:" + DB_PORT + " (.ci/mariadb.sh starts one): " + e.getMessage());
        }
        roundTrip("database.enabled: true", "database.type: mysql", "database.port: " + DB_PORT,
                "database.name: clanascend", "database.user: clanascend", "database.password: clanascend");

        // The server drops the plugin's connection mid-run: the next save opens it again.
        try (Connection c = DriverManager.getConnection(DB_URL, "clanascend", "clanascend");
             PreparedStatement kill = c.prepareStatement("KILL ?")) {
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'clanascend' AND ID <> CONNECTION_ID()");
            while (rs.next()) {
                // KILL takes the numeric connection ID read from PROCESSLIST.
                kill.setLong(1, rs.getLong(1));
                kill.executeUpdate();
            }
        }
        clan("Wolves").setDescription("Day hunters");
        ClanAscend.getInstance().getClanManager().saveClan(clan("Wolves"));
        run("tick 1");
        restart();
        // The new description after the restart shows that the save went through on a reopened
        // connection.
        assertEquals("Day hunters", clan("Wolves").getDescription());
    }

    @Test
    void disabledOrFailedDatabaseKeepsYaml() {
        start();
        // With the default config the database is not connected.
        assertFalse(ClanAscend.getInstance().getDatabaseManager().isConnected());
        server.stop();
        // Port 1 on 127.0.0.1 refuses at once: one logged line, then the plugin runs on YAML.
        start("database.enabled: true", "database.type: mysql", "database.port: 1");
        // A count of exactly 1 checks that the failure is logged once.
        assertEquals(1, server.output().stream().filter(l -> l.contains("Could not connect")).count());
        run("join alice");
        run("op alice");
        run("alice /clan create Wolves WLF");
        // One entry in the clans folder shows that the new clan went to YAML, and no SQLite file
        // is created either.
        assertEquals(1, new File(dir, "plugins/ClanAscend/clans").list().length);
        assertFalse(new File(dir, "plugins/ClanAscend/clanascend.db").exists());
    }
}
