// Stand-in of PlaceholderAPI: the registry of expansions and the placeholder replacement.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** False when the identifier is already taken, as PlaceholderAPI does. */
    public static boolean register(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    /** Called by the stand-in server when it stops: expansions belong to one server run. */
    public static void unregisterAll() { EXPANSIONS.clear(); }

    /** Unknown identifiers and null answers leave the placeholder as typed. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
