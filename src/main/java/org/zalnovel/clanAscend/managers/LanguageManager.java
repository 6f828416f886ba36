package org.zalnovel.clanAscend.managers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.utils.MessageUtil;

/**
 * Reads messages from the plugin's current language file. It asks the plugin for the file on
 * every call instead of keeping it, so a language reload takes effect at once.
 */
public class LanguageManager {
    private final ClanAscend plugin;

    public LanguageManager(ClanAscend plugin) {
        this.plugin = plugin;
    }

    public String getRaw(String path) {
        FileConfiguration lang = plugin.getLangConfig();
        return lang == null ? null : lang.getString(path);
    }

    public List<String> getList(String path) {
        FileConfiguration lang = plugin.getLangConfig();
        return lang == null ? List.of() : lang.getStringList(path);
    }

    public Component toComponent(String text) {
        return MessageUtil.toComponent(text);
    }

    /** Pairs of key and value: placeholders("clan", name, "tag", tag). */
    public Map<String, String> placeholders(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    public String replacePlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null) return text;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return text;
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    /**
     * A key missing from the language file is sent as the path itself, so the gap is visible
     * instead of silent.
     */
    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        String message = getRaw(path);
        if (message == null) message = path;
        String prefix = getRaw("prefix");
        sender.sendMessage(toComponent((prefix == null ? "" : prefix) + replacePlaceholders(message, placeholders)));
    }
}
