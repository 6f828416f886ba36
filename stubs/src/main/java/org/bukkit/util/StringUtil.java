// Stand-in of the Paper API: tab-completion helpers.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Skips Bukkit's null checks on the arguments.
     */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String s : originals) {
            if (startsWithIgnoreCase(s, token)) collection.add(s);
        }
        return collection;
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
