/*
 * Tests the API offered to other plugins, the PlaceholderAPI placeholders and the update check.
 * The update tests run a small HttpServer on a free local port and point update-checker.api-url at
 * it. One tick then lets the check log its result. The API test also checks that the instance is
 * cleared when the server stops.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.zalnovel.clanAscend.api.ClanAscendAPI;
import org.zalnovel.clanAscend.objects.Clan;

/** The API for other plugins, the PlaceholderAPI expansion and the update check. */
class IntegrationTest extends ServerTestBase {

    @Test
    void apiWhileEnabled() {
        start();
        run("join alice");
        run("alice /clan create Wolves WLF");
        ClanAscendAPI api = ClanAscend.getAPI();
        // A lookup by name ignores case. The lookups by player, by name and by id all return the
        // same Clan instance.
        Clan clan = api.getPlayerClan(Bukkit.getPlayer("alice").getUniqueId());
        assertEquals("Wolves", clan.getName());
        assertSame(clan, api.getClan("wolves"));
        assertSame(clan, api.getClan(clan.getId()));
        assertEquals(List.of(clan), List.copyOf(api.getAllClans()));
        server.stop();
        // After the server stops, getAPI returns null.
        assertNull(ClanAscend.getAPI());
    }

    @Test
    void placeholders() {
        start();
        // server.output() holds every log line since startup.
        assertOutput(server.output(), "PlaceholderAPI detected");
        run("join alice");
        run("join bob");
        run("alice /clan create Wolves WLF");
        // A newly created clan reports power 100, level 1, one member and the role leader for its
        // founder.
        assertOutput(run("papi alice %clanascend_name%|%clanascend_tag%|%clanascend_power%|%clanascend_level%"
                + "|%clanascend_members%|%clanascend_role%"), "[papi] Wolves|WLF|100|1|1|leader");
        // For clanless bob every placeholder expands to an empty string, so only the brackets
        // remain.
        assertOutput(run("papi bob [%clanascend_name%%clanascend_tag%%clanascend_role%]"), "[papi] []");
    }

    @Test
    void placeholdersWithoutPlaceholderApi() {
        // PlaceholderAPI is left out of the loaded plugins, and startup says so.
        startWithout(List.of("PlaceholderAPI"));
        assertOutput(server.output(), "PlaceholderAPI not detected: placeholders disabled.");
    }

    /** A versions API on 127.0.0.1 answering with the given JSON; the paths asked land in asked. */
    private static HttpServer versionsApi(String json, List<String> asked) throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Each request's path and query are recorded. The list is a CopyOnWriteArrayList
            // because the handler runs on the HTTP server's thread.
            asked.add(ex.getRequestURI().toString());
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The header gives the exact byte length before the body is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return http;
    }

    @Test
    void updateCheckerFindsNewerVersion() throws IOException {
        List<String> asked = new CopyOnWriteArrayList<>();
        // The check must report v99.0.0 as the new version.
        HttpServer http = versionsApi("[{\"version_number\":\"v99.0.0\"},{\"version_number\":\"0.1\"}]", asked);
        try {
            start("update-checker.api-url: http://127.0.0.1:" + http.getAddress().getPort() + "/v2");
            server.tick(1);
            assertOutput(server.output(), "A new version of ClanAscend is available: v99.0.0");
            // The checker adds the project path and a URL-encoded loaders query of ["paper"] to
            // the configured base, and makes exactly one request.
            assertEquals(List.of("/v2/project/clanascend/version?loaders=%5B%22paper%22%5D"), asked);
        } finally {
            // Stopping the listener in finally also frees it when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    void updateCheckerUpToDateOrUnreachable() throws IOException {
        // A version of 0.0.1 is not newer, so the check reports up to date.
        HttpServer http = versionsApi("[{\"version_number\":\"0.0.1\"}]", new CopyOnWriteArrayList<>());
        try {
            start("update-checker.api-url: http://127.0.0.1:" + http.getAddress().getPort());
            server.tick(1);
            assertOutput(server.output(), "ClanAscend is up to date");
        } finally {
            http.stop(0);
        }
        // The base test config points at a closed port: one warning line, startup goes on.
        restart();
        server.tick(1);
        List<String> warnings = server.output().stream().filter(l -> l.contains("Could not check for updates")).toList();
        // An unreachable check logs exactly one line, and it is a warning.
        assertEquals(1, warnings.size(), warnings.toString());
        assertOutput(warnings, "[WARNING]");
    }
}
