/*
 * Runs an embedded NanoHTTPD admin panel for the clan plugin: every request enters serve, which
 * reads a "session" cookie, lets GET /login and /logout through, and redirects other
 * unauthenticated requests to the login page. Authenticated /api/ paths are routed by HTTP method
 * and path shape to handler methods, and all other paths are served as static files. Access begins
 * with generateToken, which stores a one-use token valid for 60 seconds. handleTokenLogin
 * exchanges that token for a random session id held in memory. Read endpoints build JSON on the
 * request thread, while write endpoints parse the body, queue the change on the Bukkit main thread
 * and reply OK at once, so the reply does not report whether the change succeeded.
 */
package org.zalnovel.clanAscend.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;
import org.zalnovel.clanAscend.objects.ClanMember;
import org.zalnovel.clanAscend.utils.InventorySerializer;

/**
 * NanoHTTPD calls serve on its own request threads, not the Bukkit main thread, which is why the
 * shared collections below are concurrent and clan changes are handed to the scheduler.
 */
public class WebManager extends NanoHTTPD {

    private final ClanAscend plugin;
    /**
     * The same Gson instance parses request bodies and writes every JSON reply, so all JSON
     * replies are indented.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds the session ids handed out by handleTokenLogin, and only handleLogout removes an id.
     * The set lives in this instance only, so restart keeps it and a new WebManager starts with
     * none.
     */
    private final Set<String> sessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Maps each token to its expiry time in epoch milliseconds. generateToken adds entries, and a
     * token is removed only when a login consumes it.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>(); // token -> expiration timestamp
    /**
     * Folder "www" under the plugin data folder, where exportWebFiles copies the pages and
     * serveStaticFile looks first.
     */
    private final File webDir;
    private final String hostname;
    private final int port;

    /**
     * The folder is created and the pages exported before start, so the first request can already
     * find them on disk.
     */
    public WebManager(ClanAscend plugin, String hostname, int port) throws IOException {
        super(hostname, port);
        this.plugin = plugin;
        this.hostname = hostname;
        this.port = port;
        this.webDir = new File(plugin.getDataFolder(), "www");

        // If the folder cannot be made, each copy below fails and is logged, and serveStaticFile
        // still finds the pages inside the plugin jar.
        if (!webDir.exists()) webDir.mkdirs();
        exportWebFiles();

        // Binds the socket inside the constructor, so a port already in use fails construction
        // with IOException; false keeps the accept thread non-daemon.
        start(SOCKET_READ_TIMEOUT, false);
    }

    /**
     * Returns null when no Content-Length header is present, which callers treat as a missing
     * body, and an empty object when the length is 0. Otherwise it reads exactly that many bytes
     * in chunks of up to 8192 and parses them as UTF-8 JSON. For example, a length of 20000 is
     * read as 8192, 8192, then 3616. NanoHTTPD stores header names in lower case, which is why the
     * key is lower case.
     */
    private JsonObject getJsonBody(IHTTPSession session) throws IOException, JsonSyntaxException {
        String contentLengthHeader = session.getHeaders().get("content-length");
        if (contentLengthHeader == null) return null;

        int contentLength = Integer.parseInt(contentLengthHeader);
        // A negative length becomes an IOException, which serve turns into a 400 reply.
        if (contentLength < 0) throw new IOException("Invalid Content-Length: " + contentLength);
        if (contentLength == 0) return new JsonObject();

        InputStream in = session.getInputStream();
        byte[] chunk = new byte[8192];
        // The initial capacity is capped at one chunk, so a large declared length does not
        // preallocate its full size; the buffer grows only as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentLength, chunk.length));
        int remaining = contentLength;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // If the stream ends before the declared length is reached, the loop stops and only
            // the bytes received are parsed.
            if (read == -1) break;
            out.write(chunk, 0, read);
            remaining -= read;
        }
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return gson.fromJson(body, JsonObject.class);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();

        // Cookies are split on ";" and then on "=", and the first cookie named exactly "session"
        // with a single "=" is used. For example, "theme=dark; session=abc" yields "abc". A value
        // that itself contains "=" splits into three parts and is ignored.
        String sessionId = null;
        String cookieHeader = session.getHeaders().get("cookie");
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] parts = cookie.trim().split("=");
                if (parts.length == 2 && parts[0].equals("session")) {
                    sessionId = parts[1];
                    break;
                }
            }
        }

        // A cookie counts only if its id is in the in-memory set, so ids from an earlier instance
        // are rejected.
        boolean isAuthenticated = sessionId != null && sessions.contains(sessionId);

        // Login and logout are checked before authentication, so a browser without a session can
        // log in and a stale cookie can still be cleared. Only GET reaches them.
        if (method == Method.GET && uri.equals("/login")) return handleTokenLogin(session);
        if (method == Method.GET && uri.equals("/logout")) return handleLogout(sessionId);
        // Without a session, only the login page and its stylesheet are served. Every other path,
        // including /api/ calls, gets a 303 redirect to /login.html.
        if (!isAuthenticated) {
            if (uri.equals("/login.html") || uri.equals("/style.css")) {
                return serveStaticFile(uri, getMimeType(uri));
            }
            Response response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, "text/html", "");
            response.addHeader("Location", "/login.html");
            return response;
        }

        if (uri.equals("/")) return serveStaticFile("/index.html", "text/html");

        // The third path segment is the clan key in every clan route. For example,
        // "/api/clans/abc/full" splits into "", "api", "clans", "abc", "full".
        if (uri.startsWith("/api/")) {
            Response response;

            try {
                if (method == Method.GET) {
                    // The suffix is tested in the order members, chest, full. A GET on a bare
                    // "/api/clans/<id>" matches none of them and gets a 404.
                    if (uri.startsWith("/api/clans/")) {
                        if (uri.endsWith("/members")) response = handleGetClanMembers(uri);
                        else if (uri.endsWith("/chest")) response = handleGetClanChest(uri);
                        else if (uri.endsWith("/full")) response = handleGetClanFullInfo(uri);
                        else response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "API endpoint not found");
                    } else if (uri.equals("/api/clans")) response = handleGetClans();
                    else if (uri.equals("/api/players/unassigned")) response = handleGetUnassignedPlayers();
                    else if (uri.equals("/api/languages")) response = handleGetLanguages();
                    else response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "API endpoint not found");
                } else if (method == Method.POST) {
                    if (uri.equals("/api/clans")) response = handleCreateClan(session);
                    else if (uri.startsWith("/api/clans/") && uri.endsWith("/members")) response = handleAssignPlayerToClan(session, uri);
                    else if (uri.equals("/api/languages")) response = handleSetLanguage(session);
                    else response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
                } else if (method == Method.PUT && uri.startsWith("/api/clans/")) {
                    if (uri.contains("/members/")) response = handleUpdateClanMemberRole(session, uri);
                    else response = handleUpdateClan(session, uri);
                } else if (method == Method.DELETE && uri.startsWith("/api/clans/")) {
                    if (uri.contains("/members/")) response = handleDeleteClanMember(uri);
                    else response = handleDeleteClan(uri);
                } else {
                    response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
                }
            } catch (IOException | JsonSyntaxException e) {
                plugin.getLogger().log(Level.SEVERE, "[WEB] Error processing request", e);
                response = createJsonResponse(Response.Status.BAD_REQUEST, "Invalid request body: " + e.getMessage());
            }

            // These headers are added to every API reply, errors included, so the browser always
            // refetches current clan data.
            response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.addHeader("Pragma", "no-cache");
            response.addHeader("Expires", "0");
            return response;
        }
        // Any other authenticated path is looked up as a file, with its content type chosen from
        // the extension.
        return serveStaticFile(uri, getMimeType(uri));
    }

    /**
     * Copies the three bundled pages into the web folder only when a copy is absent, so edits to
     * the exported files survive restarts. A page missing from the jar is skipped without a
     * message, and a failed copy is logged and does not stop the others.
     */
    private void exportWebFiles() {
        String[] files = {"index.html", "login.html", "style.css"};
        for (String fileName : files) {
            File destFile = new File(webDir, fileName);
            if (!destFile.exists()) {
                try (InputStream in = plugin.getResource("www/" + fileName)) {
                    if (in != null) {
                        Files.copy(in, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not export web file: " + fileName, e);
                }
            }
        }
    }

    /**
     * The token is removed before the session is created, so each token logs in once. Expiry is a
     * strict comparison: a token stored at 1000 ms expires at 61000, and a request at exactly
     * 61000 ms is refused. A missing or empty "token" parameter gives a 400 reply.
     */
    private Response handleTokenLogin(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();
        if (params.containsKey("token") && !params.get("token").isEmpty()) {
            String token = params.get("token").getFirst();
            // Unknown and expired tokens get the same 401 reply, and an expired token stays in the
            // map.
            if (tokens.containsKey(token) && tokens.get(token) > System.currentTimeMillis()) {
                tokens.remove(token);
                String sessionId = UUID.randomUUID().toString();
                sessions.add(sessionId);
                Response response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, "text/html", "Redirecting...");
                response.addHeader("Location", "/index.html");
                // The cookie has no Max-Age or Expires, so the browser drops it when it closes.
                // HttpOnly hides it from page scripts.
                response.addHeader("Set-Cookie", "session=" + sessionId + "; Path=/; HttpOnly");
                return response;
            } else {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Invalid or expired token");
            }
        }
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Token parameter is missing");
    }

    /**
     * Works with or without a valid session. It drops the id if one is given, overwrites the
     * cookie with a date in the past so the browser deletes it, and redirects to the login page.
     */
    private Response handleLogout(String sessionId) {
        if (sessionId != null) sessions.remove(sessionId);
        Response response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, "text/html", "");
        response.addHeader("Location", "/login.html");
        response.addHeader("Set-Cookie", "session=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        return response;
    }

    /**
     * Lists a summary of every clan in the clan manager's map, in the order the map's values
     * iterate. It runs on the request thread and reads clan objects directly.
     */
    private Response handleGetClans() {
        Collection<Clan> clans = plugin.getClanManager().getAllClans().values();
        JsonArray array = new JsonArray();
        for (Clan clan : clans) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", clan.getId());
            obj.addProperty("name", clan.getName());
            obj.addProperty("tag", clan.getTag());
            obj.addProperty("level", clan.getLevel());
            obj.addProperty("experience", clan.getExperience());
            obj.addProperty("power", clan.getPower());
            obj.addProperty("memberCount", clan.getMemberCount());
            array.add(obj);
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(array));
    }

    /**
     * Returns the detailed fields for the clan whose key is path segment 3. Both a short path and
     * an unknown clan produce the same 404 text.
     */
    private Response handleGetClanFullInfo(String uri) {
        String[] parts = uri.split("/");
        if (parts.length >= 4) {
            String clanId = parts[3];
            Clan clan = plugin.getClanManager().getClan(clanId);
            if (clan != null) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", clan.getId());
                obj.addProperty("name", clan.getName());
                obj.addProperty("tag", clan.getTag());
                obj.addProperty("level", clan.getLevel());
                obj.addProperty("experience", clan.getExperience());
                obj.addProperty("power", clan.getPower());
                obj.addProperty("maxPower", clan.getMaxPower());
                obj.addProperty("description", clan.getDescription());
                obj.addProperty("creationDate", clan.getFormattedCreationDate());
                obj.addProperty("leaderUUID", clan.getLeaderUUID());
                obj.addProperty("leaderName", clan.getLeaderName());
                obj.addProperty("isOpen", clan.isOpen());
                obj.addProperty("claimCount", clan.getClaimCount());
                obj.addProperty("memberCount", clan.getMemberCount());

                return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(obj));
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Clan not found");
    }

    /**
     * Gives each member's UUID, current server-known name and a single role label. The role is the
     * first match in the order Leader, Co-Leader, Officer, so a member flagged as both co-leader
     * and officer shows as Co-Leader. A name the server does not know becomes "Unknown".
     */
    private Response handleGetClanMembers(String uri) {
        String[] parts = uri.split("/");
        if (parts.length >= 4) {
            String clanId = parts[3];
            Clan clan = plugin.getClanManager().getClan(clanId);
            if (clan != null) {
                JsonArray membersArray = new JsonArray();
                for (ClanMember clanMember : clan.getMembers()) {
                    UUID uuid = clanMember.getPlayerUUID();
                    if (uuid == null) {
                        // Members without a UUID are skipped
                        continue;
                    }
                    JsonObject member = new JsonObject();
                    OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                    member.addProperty("uuid", uuid.toString());
                    member.addProperty("name", player.getName() != null ? player.getName() : "Unknown");

                    String role = "Member";
                    if (clan.isLeader(uuid)) role = "Leader";
                    else if (clan.isCoLeader(uuid)) role = "Co-Leader";
                    else if (clan.isOfficer(uuid)) role = "Officer";
                    member.addProperty("role", role);

                    membersArray.add(member);
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(membersArray));
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Clan not found");
    }

    /**
     * Disabled by default. When "clan-chest.enabled" is false, it returns 503 before looking up
     * the clan. The chest is read from the clan setting "clanChest" as a Base64 string. A missing
     * or non-string value yields an empty array, and a decode error is logged, with any items
     * added before it still returned.
     */
    private Response handleGetClanChest(String uri) {
        if (!plugin.getConfig().getBoolean("clan-chest.enabled", false)) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "application/json", "{\"message\":\"Clan chest is disabled\"}");
        }
        String[] parts = uri.split("/");
        if (parts.length >= 4) {
            String clanId = parts[3];
            Clan clan = plugin.getClanManager().getClan(clanId);
            if (clan != null) {
                Object rawChest = clan.getSettings().get("clanChest");
                JsonArray itemsArray = new JsonArray();
                if (rawChest instanceof String chest) {
                    try {
                        ItemStack[] items = InventorySerializer.itemStackArrayFromBase64(chest);
                        // Empty slots are skipped, but each item keeps its slot index, so a client
                        // can place items in their original positions.
                        for (int i = 0; i < items.length; i++) {
                            ItemStack item = items[i];
                            if (item != null) {
                                JsonObject itemObj = new JsonObject();
                                itemObj.addProperty("slot", i);
                                itemObj.addProperty("type", item.getType().name());
                                itemObj.addProperty("amount", item.getAmount());
                                itemsArray.add(itemObj);
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Error deserializing clan chest for web view: " + e.getMessage());
                    }
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(itemsArray));
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Clan not found");
    }

    /**
     * Lists every player the server has seen who has a name and no clan. Names are compared in
     * lower case, so when two accounts differ only by letter case, only the first one returned by
     * Bukkit appears.
     */
    private Response handleGetUnassignedPlayers() {
        JsonArray array = new JsonArray();
        Set<String> seenNames = new HashSet<>();

        // Names are deduplicated case-insensitively
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            String name = player.getName();
            if (name != null) {
                if (plugin.getClanManager().getPlayerClan(player.getUniqueId()) == null) {
                    if (!seenNames.contains(name.toLowerCase())) {
                        seenNames.add(name.toLowerCase());
                        JsonObject obj = new JsonObject();
                        obj.addProperty("uuid", player.getUniqueId().toString());
                        obj.addProperty("name", name);
                        array.add(obj);
                    }
                }
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(array));
    }

    /**
     * Collects language codes from files named "messages_<code>.yml" in the language folder. The
     * substring drops the 9-character "messages_" prefix and the 4-character ".yml" suffix, so
     * "messages_en.yml" gives "en". The reply also reports the plugin's current language.
     */
    private Response handleGetLanguages() {
        JsonObject result = new JsonObject();
        JsonArray available = new JsonArray();
        File langFolder = plugin.getLangFolder();
        if (langFolder != null && langFolder.exists()) {
            for (File file : Objects.requireNonNull(langFolder.listFiles())) {
                String name = file.getName();
                if (name.startsWith("messages_") && name.endsWith(".yml")) {
                    available.add(name.substring(9, name.length() - 4));
                }
            }
        }
        result.add("available", available);
        result.addProperty("current", plugin.getCurrentLanguage());
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(result));
    }

    /**
     * The "status" field is NanoHTTPD's status description in lower case, for example "200 ok" or
     * "400 bad request".
     */
    private Response createJsonResponse(Response.Status status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status.getDescription().toLowerCase());
        json.addProperty("message", message);
        return newFixedLengthResponse(status, "application/json", gson.toJson(json));
    }

    /**
     * Unlike the clan writers, this runs on the request thread: it stores the language in the
     * config, saves the config file, then reloads the language file so the new setting takes
     * effect.
     */
    private Response handleSetLanguage(IHTTPSession session) throws IOException, JsonSyntaxException {
        JsonObject data = getJsonBody(session);
        if (data != null && data.has("language")) {
            String lang = data.get("language").getAsString();
            plugin.getConfig().set("language", lang);
            plugin.saveConfig();
            plugin.reloadLangFile();
            return createJsonResponse(Response.Status.OK, "Language updated");
        }
        return createJsonResponse(Response.Status.BAD_REQUEST, "Missing 'language' field");
    }

    /**
     * The duplicate-name check runs inside the main-thread task, so it sees the clan list as it
     * stands when the task runs, not when the request arrived. The reply is sent before that, and
     * a rejected name is only logged.
     */
    private Response handleCreateClan(IHTTPSession session) throws IOException, JsonSyntaxException {
        JsonObject data = getJsonBody(session);
        if (data != null && data.has("name") && data.has("tag")) {
            String name = data.get("name").getAsString();
            String tag = data.get("tag").getAsString();

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (plugin.getClanManager().getClan(name) != null) {
                    plugin.getLogger().warning("[WEB] Attempted to create clan with existing name: " + name);
                    return;
                }
                plugin.getClanManager().createClan(name, tag);
                plugin.getLogger().info("[WEB] Clan created: " + name);
            });
            return createJsonResponse(Response.Status.OK, "Clan creation request received. Processing in background.");
        }
        return createJsonResponse(Response.Status.BAD_REQUEST, "Missing 'name' or 'tag' field");
    }

    /**
     * Blocks for up to 5 seconds to connect and 5 more to read, so it must not run on the main
     * thread. It returns the player's UUID on a 200 reply that has an "id" field, and null on any
     * other code, a missing id or an IOException. The error body of a non-200 reply is logged when
     * present.
     */
    private UUID getUUIDFromMojang(String playerName) {
        try {
            URL url = new URL("https://api.mojang.com/users/profiles/minecraft/" + URLEncoder.encode(playerName, StandardCharsets.UTF_8));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Read response only if the request was successful
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                    JsonObject json = gson.fromJson(reader, JsonObject.class);
                    if (json != null && json.has("id")) {
                        String uuidString = json.get("id").getAsString();
                        // Turns 32 undashed hex digits into the 8-4-4-4-12 dashed form that
                        // UUID.fromString expects. An id that does not match the pattern is passed
                        // through unchanged.
                        String formattedUUID = uuidString.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5");
                        return UUID.fromString(formattedUUID);
                    }
                }
            } else {
                // Log an error for non-200 responses
                plugin.getLogger().warning("Mojang API lookup for " + playerName + " failed with response code: " + responseCode);

                // Log the error stream if it exists
                try (InputStream errorStream = connection.getErrorStream()) {
                    if (errorStream != null) {
                        // The "\A" delimiter makes the whole stream a single token, so next()
                        // returns the entire error body.
                        String errorBody = new Scanner(errorStream, StandardCharsets.UTF_8).useDelimiter("\\A").next();
                        plugin.getLogger().warning("Mojang API error response: " + errorBody);
                    }
                }
            }
        } catch (IOException e) {
            // This will catch connection timeouts or network issues
            plugin.getLogger().warning("Could not fetch UUID from Mojang for player " + playerName + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Works in two stages after replying: first resolving the UUID asynchronously, then changing
     * the clan on the main thread. Resolution uses the Mojang lookup when the server is in online
     * mode. In offline mode it uses Bukkit's name lookup, which yields the UUID the server itself
     * assigns. Every failure ends in a log line only.
     */
    private Response handleAssignPlayerToClan(IHTTPSession session, String uri) throws IOException, JsonSyntaxException {
        String[] parts = uri.split("/");
        if (parts.length < 4) return createJsonResponse(Response.Status.BAD_REQUEST, "Invalid URI");
        String clanId = parts[3];

        JsonObject data = getJsonBody(session);
        if (data != null && data.has("playerName")) {
            String playerName = data.get("playerName").getAsString();

            // Asynchronous because the Mojang call can block for several seconds.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    UUID playerUuid = null;
                    if (Bukkit.getOnlineMode()) {
                        plugin.getLogger().info("[WEB] Attempting to get UUID for " + playerName + " from Mojang API...");
                        playerUuid = getUUIDFromMojang(playerName);
                    } else {
                        OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
                        if (player != null) {
                            playerUuid = player.getUniqueId();
                        }
                    }

                    if (playerUuid == null) {
                        plugin.getLogger().warning("[WEB] Could not resolve UUID for player " + playerName + ". Cannot assign to clan " + clanId);
                        return;
                    }

                    // The lambda below can only capture an effectively final variable, and
                    // playerUuid is reassigned above.
                    final UUID finalPlayerUuid = playerUuid;

                    // Back on the main thread, where the other clan writers also run. The clan
                    // lookup and the already-in-a-clan check happen here, so they reflect the
                    // state at that moment.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Clan clan = plugin.getClanManager().getClan(clanId);
                        if (clan == null) {
                            plugin.getLogger().warning("[WEB] Clan " + clanId + " not found for player assignment.");
                            return;
                        }

                        if (plugin.getClanManager().getPlayerClan(finalPlayerUuid) != null) {
                            plugin.getLogger().warning("[WEB] Player " + playerName + " is already in a clan.");
                            return;
                        }

                        // The player-to-clan mapping is set and the clan saved only when addMember
                        // accepts the player. A refusal leaves both untouched.
                        if (clan.addMember(finalPlayerUuid, playerName)) {
                            plugin.getClanManager().setPlayerClan(finalPlayerUuid, clan.getId());
                            plugin.getClanManager().saveClan(clan);
                            plugin.getLogger().info("[WEB] Player " + playerName + " assigned to clan " + clan.getName());
                        } else {
                            plugin.getLogger().warning("[WEB] Could not assign player " + playerName + " to clan " + clan.getName() + " (Clan full or banned).");
                        }
                    });

                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "[WEB] Error processing player assignment for " + playerName + ": " + e.getMessage(), e);
                }
            });

            return createJsonResponse(Response.Status.OK, "Assignment request received. Processing in background.");
        }
        return createJsonResponse(Response.Status.BAD_REQUEST, "Missing 'playerName' field");
    }

    /**
     * Applies only the fields present in the body, on the main thread after the reply. If the new
     * name already belongs to a different clan, the rename is skipped and logged, but the
     * remaining fields are still applied and saved.
     */
    private Response handleUpdateClan(IHTTPSession session, String uri) throws IOException, JsonSyntaxException {
        String[] parts = uri.split("/");
        if (parts.length < 4) return createJsonResponse(Response.Status.BAD_REQUEST, "Invalid URI");
        String clanId = parts[3];
        JsonObject data = getJsonBody(session);
        if (data == null) return createJsonResponse(Response.Status.BAD_REQUEST, "Missing body");

        Bukkit.getScheduler().runTask(plugin, () -> {
            Clan clan = plugin.getClanManager().getClan(clanId);
            if (clan != null) {
                // Looking up the new name returns this same clan when only its letter case
                // changes, and that case is allowed through.
                Clan sameName = data.has("name") ? plugin.getClanManager().getClan(data.get("name").getAsString()) : null;
                if (sameName != null && sameName != clan) {
                    // Re-keying onto a taken name would drop the other clan from the map.
                    plugin.getLogger().warning("[WEB] Clan name " + sameName.getName() + " is already taken.");
                } else if (data.has("name")) {
                    String oldNameLower = clan.getName().toLowerCase(Locale.ROOT);
                    clan.setName(data.get("name").getAsString());
                    String newNameLower = clan.getName().toLowerCase(Locale.ROOT);

                    // The clan map is re-keyed under the lower-case name. A change only in letter
                    // case, for example "Wolves" to "wolves", keeps the same key and skips the
                    // move.
                    if (!oldNameLower.equals(newNameLower)) {
                        plugin.getClanManager().getAllClans().remove(oldNameLower);
                        plugin.getClanManager().getAllClans().put(newNameLower, clan);
                    }
                }
                if (data.has("tag")) clan.setTag(data.get("tag").getAsString());
                if (data.has("experience")) clan.setExperience(data.get("experience").getAsInt());
                if (data.has("power")) clan.setPower(data.get("power").getAsInt());
                if (data.has("maxPower")) clan.setMaxPower(data.get("maxPower").getAsInt());
                if (data.has("description")) clan.setDescription(data.get("description").getAsString());
                if (data.has("isOpen")) clan.setOpen(data.get("isOpen").getAsBoolean());
                if (data.has("level")) clan.setLevel(data.get("level").getAsInt());

                plugin.getClanManager().saveClan(clan);
                plugin.getLogger().info("[WEB] Clan " + clan.getName() + " updated.");
            } else {
                plugin.getLogger().warning("[WEB] Attempted to update non-existent clan: " + clanId);
            }
        });

        return createJsonResponse(Response.Status.OK, "Clan update request received. Processing in background.");
    }

    /**
     * Expects "/api/clans/<clan>/members/<uuid>", which splits into six parts with the UUID at
     * index 5. Leader calls setLeader, and Co-Leader only adds the co-leader flag. Officer adds
     * officer and drops co-leader, and Member drops both. Role names match regardless of case. An
     * unknown role or non-member is logged and nothing is saved.
     */
    private Response handleUpdateClanMemberRole(IHTTPSession session, String uri) throws IOException, JsonSyntaxException {
        String[] parts = uri.split("/");
        if (parts.length < 6) return createJsonResponse(Response.Status.BAD_REQUEST, "Invalid URI");
        String clanId = parts[3];
        String memberUuidStr = parts[5];

        JsonObject data = getJsonBody(session);
        if (data == null || !data.has("role")) return createJsonResponse(Response.Status.BAD_REQUEST, "Missing 'role' field");
        String newRole = data.get("role").getAsString();

        // Parsed on the request thread, before the task is queued.
        UUID memberUuid = UUID.fromString(memberUuidStr);

        Bukkit.getScheduler().runTask(plugin, () -> {
            Clan clan = plugin.getClanManager().getClan(clanId);

            if (clan == null) {
                plugin.getLogger().warning("[WEB] Clan " + clanId + " not found for member role update.");
                return;
            }

            if (!clan.isMember(memberUuid)) {
                plugin.getLogger().warning("[WEB] Member " + memberUuidStr + " not found in clan " + clanId + " for role update.");
                return;
            }

            if ("Leader".equalsIgnoreCase(newRole)) clan.setLeader(memberUuid);
            else if ("Co-Leader".equalsIgnoreCase(newRole)) clan.addCoLeader(memberUuid);
            else if ("Officer".equalsIgnoreCase(newRole)) { clan.addOfficer(memberUuid); clan.removeCoLeader(memberUuid); }
            else if ("Member".equalsIgnoreCase(newRole)) { clan.removeOfficer(memberUuid); clan.removeCoLeader(memberUuid); }
            else {
                plugin.getLogger().warning("[WEB] Invalid role '" + newRole + "' for member " + memberUuidStr + " in clan " + clanId);
                return;
            }

            plugin.getClanManager().saveClan(clan);
            plugin.getLogger().info("[WEB] Member " + memberUuidStr + " role updated to " + newRole + " in clan " + clanId);
        });

        return createJsonResponse(Response.Status.OK, "Member role update request received. Processing in background.");
    }

    /**
     * Disbands the clan on the main thread, passing "Web Admin" as the actor. The reply is sent
     * before the lookup, so an unknown clan is only logged.
     */
    private Response handleDeleteClan(String uri) {
        String[] parts = uri.split("/");
        if (parts.length < 4) return createJsonResponse(Response.Status.BAD_REQUEST, "Invalid URI");
        String clanId = parts[3];

        Bukkit.getScheduler().runTask(plugin, () -> {
            Clan clan = plugin.getClanManager().getClan(clanId);
            if (clan != null) {
                plugin.getClanManager().disbandClan(clan, "Web Admin");
                plugin.getLogger().info("[WEB] Clan " + clanId + " disbanded by web admin.");
            } else {
                plugin.getLogger().warning("[WEB] Attempted to disband non-existent clan: " + clanId);
            }
        });

        return createJsonResponse(Response.Status.OK, "Clan disband request received. Processing in background.");
    }

    /**
     * Removes a member on the main thread after replying. The clan's leader cannot be removed this
     * way.
     */
    private Response handleDeleteClanMember(String uri) {
        String[] parts = uri.split("/");
        if (parts.length < 6) return createJsonResponse(Response.Status.BAD_REQUEST, "Invalid URI");
        String clanId = parts[3];
        String memberUuidStr = parts[5];

        Bukkit.getScheduler().runTask(plugin, () -> {
            Clan clan = plugin.getClanManager().getClan(clanId);
            if (clan == null) {
                plugin.getLogger().warning("[WEB] Clan " + clanId + " not found for member deletion.");
                return;
            }

            UUID memberUuid = UUID.fromString(memberUuidStr);

            if (clan.isLeader(memberUuid)) {
                plugin.getLogger().warning("[WEB] Attempted to remove leader " + memberUuidStr + " from clan " + clanId);
                return;
            }

            // A player of another clan keeps the mapping to their own clan.
            if (clan.isMember(memberUuid)) plugin.getClanManager().setPlayerClan(memberUuid, null);
            // Removal and save run even when the UUID is not a member of this clan; only the
            // mapping clear above depends on membership.
            clan.removeMember(memberUuid);
            plugin.getClanManager().saveClan(clan);
            plugin.getLogger().info("[WEB] Member " + memberUuidStr + " removed from clan " + clanId);
        });

        return createJsonResponse(Response.Status.OK, "Member removal request received. Processing in background.");
    }

    /**
     * Looks first in the web folder, then in the jar under "www/", and otherwise returns 404; any
     * exception is logged and also gives 404. Files on disk are sent with a fixed length from
     * File.length. Jar resources have no known length, so they are sent chunked.
     */
    private Response serveStaticFile(String path, String mimeType) {
        try {
            String resourcePath = path.startsWith("/") ? path.substring(1) : path;
            File externalFile = new File(webDir, resourcePath);
            // Only serve files that lie inside the web directory
            boolean insideWebDir = externalFile.getCanonicalPath().startsWith(webDir.getCanonicalPath() + File.separator);
            if (insideWebDir && externalFile.exists() && externalFile.isFile()) {
                Response response = newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(externalFile), externalFile.length());
                response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.addHeader("Pragma", "no-cache");
                response.addHeader("Expires", "0");
                return response;
            }
            InputStream inputStream = plugin.getResource("www/" + resourcePath);
            if (inputStream != null) {
                Response response = newChunkedResponse(Response.Status.OK, mimeType, inputStream);
                response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.addHeader("Pragma", "no-cache");
                response.addHeader("Expires", "0");
                return response;
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to serve static file: " + e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    /**
     * Chooses the type by extension only: ".css" and ".js" are recognised, and every other path is
     * labelled text/html.
     */
    private String getMimeType(String uri) {
        if (uri.endsWith(".css")) return "text/css";
        if (uri.endsWith(".js")) return "application/javascript";
        return "text/html";
    }

    /**
     * Issues a random token valid for 60000 ms (60 seconds), exchanged once through GET
     * /login?token=<token>.
     */
    public String generateToken() {
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + 60000);
        return token;
    }

    /**
     * Stops the listener only; sessions and unused tokens stay in this instance's memory.
     */
    public void stopServer() {
        this.stop();
    }

    /**
     * Rebinds on the same host and port with the same timeout and non-daemon flag as the
     * constructor. Existing sessions stay valid because they live in this instance. If binding
     * fails, the error is logged and the server stays stopped.
     */
    public void restart() {
        this.stop();
        try {
            this.start(SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not restart web server", e);
        }
    }
}
