package org.zalnovel.clanAscend.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.zalnovel.clanAscend.ClanAscend;

/**
 * Holds the one text serializer the plugin uses for its messages: '&' colour codes plus "&#RRGGBB"
 * hex colours, as written in the language and GUI files.
 */
public final class MessageUtil {
    private static LegacyComponentSerializer serializer;

    private MessageUtil() {
    }

    public static void init(ClanAscend plugin) {
        serializer = LegacyComponentSerializer.builder().character('&').hexColors().build();
    }

    public static void shutdown() {
        serializer = null;
    }

    /**
     * Before init or after shutdown the text is kept as it is, codes included, rather than failing.
     */
    public static Component toComponent(String text) {
        if (text == null) return Component.empty();
        return serializer == null ? Component.text(text) : serializer.deserialize(text);
    }
}
