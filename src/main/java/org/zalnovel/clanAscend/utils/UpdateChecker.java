package org.zalnovel.clanAscend.utils;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.zalnovel.clanAscend.ClanAscend;

/**
 * Asks the Modrinth versions API (or the server named by update-checker.api-url) for the newest
 * version of the project for one loader and logs whether it is newer than the running one.
 */
public class UpdateChecker {

    private final ClanAscend plugin;
    private final String project;
    private final String loader;
    private final boolean notify;

    public UpdateChecker(ClanAscend plugin, String project, String loader, boolean notify) {
        this.plugin = plugin;
        this.project = project;
        this.loader = loader;
        this.notify = notify;
    }

    /** Off the main thread: a slow or dead API must not hold up startup. */
    public void checkNowAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::check);
    }

    private void check() {
        String base = plugin.getConfig().getString("update-checker.api-url", "https://api.modrinth.com/v2");
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String current = plugin.getPluginMeta().getVersion();
        try {
            String url = base + "/project/" + project + "/version?loaders="
                    + URLEncoder.encode("[\"" + loader + "\"]", StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", plugin.getName() + "/" + current);
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            JsonArray versions;
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                versions = JsonParser.parseReader(reader).getAsJsonArray();
            }
            // The API lists versions newest first.
            if (versions.isEmpty()) throw new IllegalStateException("no versions published");
            String latest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
            if (!notify) return;
            if (isNewer(latest, current)) {
                plugin.getLogger().info("A new version of " + plugin.getName() + " is available: " + latest
                        + " (running " + current + ").");
            } else {
                plugin.getLogger().info(plugin.getName() + " is up to date (" + current + ").");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not check for updates: " + e);
        }
    }

    /**
     * Compares dotted numbers part by part, so 1.10 is newer than 1.9; a prefix such as "v" is
     * dropped so it does not shift the parts, and other text counts as 0.
     */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.replaceFirst("^\\D+", "").split("\\D+");
        String[] b = current.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
