/*
 * Drives the plugin's web admin panel over real HTTP. Each test starts the server, reads a
 * one-time login link from the console command and logs in with it to get a session cookie, then
 * calls the /api routes. send builds each request and attaches the stored cookie. change also
 * requires status 200 and ticks the server. array parses a GET reply as a JSON array. login must
 * run first in each test, because it sets base and cookie.
 */
package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The web admin panel as the plugin starts it: one-time login link, then the /api routes. */
class WebTest extends ServerTestBase {

    /**
     * One client serves all requests; a default HttpClient keeps no cookies, so the session
     * travels only in the cookie field.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Set by login from the port the web manager reports; null until then.
     */
    private String base;
    /**
     * Holds only the name=value part of Set-Cookie; while it is null, no Cookie header is sent.
     */
    private String cookie;

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) b.header("Cookie", cookie);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Changes are applied on the main thread after the reply, so the test lets the server tick. */
    private String change(String method, String path, String body) throws Exception {
        HttpResponse<String> r = send(method, path, body);
        assertEquals(200, r.statusCode(), r.body());
        server.tick(2);
        return r.body();
    }

    private JsonArray array(String path) throws Exception {
        return JsonParser.parseString(send("GET", path, null).body()).getAsJsonArray();
    }

    /** Starts the server, takes a link from /clanadmin web and logs in with it; returns the token. */
    private String login(String... config) throws Exception {
        start(config);
        base = "http://127.0.0.1:" + ClanAscend.getInstance().getWebManager().getListeningPort();
        // The token is matched as hex digits and dashes, which fits a UUID string.
        Matcher m = Pattern.compile("/login\\?token=([0-9a-f-]+)").matcher(String.join("\n", run("console /clanadmin web")));
        assertTrue(m.find());
        HttpResponse<String> r = send("GET", "/login?token=" + m.group(1), null);
        // A valid token redirects to /index.html; a missing Location header gives an empty string,
        // so the assertion fails.
        assertEquals("/index.html", r.headers().firstValue("Location").orElse(""));
        // Splitting on ";" drops attributes such as Path, leaving name=value for the Cookie
        // header.
        cookie = r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // The token is returned so that routeErrors can check it works only once.
        return m.group(1);
    }

    @Test
    void adminDrivesTheApi() throws Exception {
        // The chest is enabled here so that the chest route answers with an empty list;
        // routeErrors disables it and expects 503.
        login("clan-chest.enabled: true");
        assertTrue(send("GET", "/", null).body().contains("/api/clans"));
        change("POST", "/api/clans", "{\"name\":\"Wolves\",\"tag\":\"WLF\"}");
        // Wolves is the only clan at this point, so it is the first in the list.
        String id = array("/api/clans").get(0).getAsJsonObject().get("id").getAsString();
        change("PUT", "/api/clans/" + id, "{\"name\":\"Bears\",\"power\":500,\"isOpen\":true}");
        JsonObject full = JsonParser.parseString(send("GET", "/api/clans/" + id + "/full", null).body()).getAsJsonObject();
        assertEquals("Bears", full.get("name").getAsString());
        assertEquals(500, full.get("power").getAsInt());
        run("join carol");
        // The clan was created through the API with no player behind it, so its info shows no
        // known leader.
        assertOutput(run("carol /clan info Bears"), "Leader: Unknown");
        assertTrue(full.get("isOpen").getAsBoolean());
        run("join alice");
        assertTrue(array("/api/players/unassigned").toString().contains("alice"));
        change("POST", "/api/clans/" + id + "/members", "{\"playerName\":\"alice\"}");
        JsonObject alice = array("/api/clans/" + id + "/members").get(0).getAsJsonObject();
        // A member added through the API starts with the role Member.
        assertEquals("alice Member", alice.get("name").getAsString() + " " + alice.get("role").getAsString());
        String member = "/api/clans/" + id + "/members/" + alice.get("uuid").getAsString();
        change("PUT", member, "{\"role\":\"Officer\"}");
        assertTrue(array("/api/clans/" + id + "/members").toString().contains("Officer"));
        assertEquals("[]", array("/api/clans/" + id + "/chest").toString());
        change("DELETE", member, null);
        assertEquals(0, array("/api/clans/" + id + "/members").size());
        assertTrue(send("GET", "/api/languages", null).body().contains("\"current\": \"en\""));
        change("POST", "/api/languages", "{\"language\":\"en\"}");
        // A rename onto a name another clan holds leaves both clans in place.
        change("POST", "/api/clans", "{\"name\":\"Owls\",\"tag\":\"OWL\"}");
        // "owls" differs from "Owls" only in case and is refused as a taken name; the count of 2
        // shows that neither clan was removed.
        change("PUT", "/api/clans/" + id, "{\"name\":\"owls\"}");
        assertEquals(2, array("/api/clans").size());
        change("DELETE", "/api/clans/" + id, null);
        // Deleting the first clan by id leaves one clan.
        assertEquals(1, array("/api/clans").size());
    }

    @Test
    void routeErrors() throws Exception {
        String used = login("clan-chest.enabled: false");
        // A clan without a tag gives 400, and so do malformed JSON, an empty member update on an
        // unknown clan, and a language request with no language.
        assertEquals(400, send("POST", "/api/clans", "{\"name\":\"Wolves\"}").statusCode());
        assertEquals(400, send("POST", "/api/clans", "{bad").statusCode());
        assertEquals(400, send("PUT", "/api/clans/x/members/" + java.util.UUID.randomUUID(), "{}").statusCode());
        assertEquals(400, send("POST", "/api/languages", "{}").statusCode());
        assertEquals(404, send("GET", "/api/nothing", null).statusCode());
        // An unknown clan id gives 404 on the full route but 503 on the chest route, because the
        // chest is disabled in this test.
        assertEquals(404, send("GET", "/api/clans/nope/full", null).statusCode());
        assertEquals(503, send("GET", "/api/clans/nope/chest", null).statusCode());
        send("GET", "/logout", null);
        // After logout, and without a session, only the login page and stylesheet are served.
        HttpResponse<String> r = send("GET", "/api/clans", null);
        // The old cookie is now redirected to the login page, so logout ended the session on the
        // server.
        assertEquals("/login.html", r.headers().firstValue("Location").orElse(""));
        // Without the cookie, the following requests come from a visitor with no session.
        cookie = null;
        assertTrue(send("GET", "/login.html", null).body().contains("/clanadmin web"));
        // The token used in login is refused a second time; an unknown token also gives 401, and a
        // request with no token at all gives 400.
        assertEquals(401, send("GET", "/login?token=" + used, null).statusCode());
        assertEquals(401, send("GET", "/login?token=nope", null).statusCode());
        assertEquals(400, send("GET", "/login", null).statusCode());
    }
}
