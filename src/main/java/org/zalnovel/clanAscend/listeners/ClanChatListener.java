/*
 * Serves both chat features. A player in clan-chat mode (toggled by /clan chat) talks only to the
 * online members of their clan, in the chat.clan-chat-format, unless stealth holds the line back.
 * Any other line of a clan member is shown to everyone with the clan tag in front
 * (chat.format-enabled). Clanless players chat as usual.
 */
package org.zalnovel.clanAscend.listeners;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClanSecurityManager;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.Clan;

public class ClanChatListener implements Listener {

    /**
     * The same seven steps the list name uses for the cycling style; rainbow spreads them over
     * the tag's letters.
     */
    private static final String[] CYCLE_COLORS = {"&c", "&6", "&e", "&a", "&b", "&9", "&d"};

    private final ClanAscend plugin;
    private final LanguageManager lang;
    /**
     * Concurrent because the chat event reads it off the main thread while commands toggle it.
     */
    private final Set<UUID> clanChatPlayers = ConcurrentHashMap.newKeySet();

    public ClanChatListener(ClanAscend plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
    }

    public boolean isUsingClanChat(Player player) {
        return clanChatPlayers.contains(player.getUniqueId());
    }

    public void toggleClanChat(Player player) {
        if (!plugin.getConfig().getBoolean("chat.clan-chat-enabled", true)) {
            lang.send(player, "chat.disabled");
            return;
        }
        if (plugin.getClanManager().getPlayerClan(player) == null) {
            lang.send(player, "clan.not_in_clan");
            return;
        }
        if (clanChatPlayers.remove(player.getUniqueId())) {
            lang.send(player, "chat.clan_chat_disabled");
        } else {
            clanChatPlayers.add(player.getUniqueId());
            lang.send(player, "chat.clan_chat_enabled");
        }
    }

    /**
     * HIGH, so pending settings input (handled earlier, and cancelled there) never arrives here.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return;

        if (isUsingClanChat(player) && plugin.getConfig().getBoolean("chat.clan-chat-enabled", true)) {
            event.setCancelled(true);
            String line = plugin.getConfig().getString("chat.clan-chat-format", "&8[&bClan&8] &f{player}&7: &b{message}")
                    .replace("{tag}", tag(clan))
                    .replace("{player}", player.getName())
                    .replace("{message}", event.getMessage());
            // The stealth queue and member lookups are main-thread state, so delivery moves there.
            Bukkit.getScheduler().runTask(plugin, () -> sendToClan(clan, line, player));
            return;
        }

        if (plugin.getConfig().getBoolean("chat.format-enabled", true)) {
            // Bukkit fills %1$s with the name and %2$s with the message; a '%' in the tag must be
            // doubled so it is not read as a format argument.
            String format = plugin.getConfig().getString("chat.format", "&8[{tag}&8] &f{player}&7: &f{message}")
                    .replace("{tag}", tag(clan).replace("%", "%%"))
                    .replace("{player}", "%1$s")
                    .replace("{message}", "%2$s");
            event.setFormat(ChatColor.translateAlternateColorCodes('&', format));
        }
    }

    private void sendToClan(Clan clan, String line, Player sender) {
        ClanSecurityManager security = plugin.getSecurityManager();
        if (security != null && security.handleClanMessage(clan, line, sender)) return;
        for (UUID memberId : clan.getMemberUUIDs()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) member.sendMessage(lang.toComponent(line));
        }
    }

    /**
     * The tag in the clan's colour codes: rainbow colours each letter, cycling follows the clock,
     * gradient_<colour> uses that colour, otherwise the tag colour; the format codes follow the
     * colour, since a colour code resets them.
     */
    private String tag(Clan clan) {
        String style = clan.getTagStyle() == null ? "none" : clan.getTagStyle();
        String format = clan.getTagFormat() == null ? "" : clan.getTagFormat();
        if (style.equals("rainbow")) {
            StringBuilder out = new StringBuilder();
            char[] letters = clan.getTag().toCharArray();
            for (int i = 0; i < letters.length; i++) {
                out.append(CYCLE_COLORS[i % CYCLE_COLORS.length]).append(format).append(letters[i]);
            }
            return out.toString();
        }
        String color;
        if (style.equals("cycling") || style.equals("color_change")) {
            color = CYCLE_COLORS[(int) ((System.currentTimeMillis() / 1500L) % CYCLE_COLORS.length)];
        } else if (style.startsWith("gradient_")) {
            color = ChatColor.valueOf(style.substring("gradient_".length()).toUpperCase()).toString().replace('\u00a7', '&');
        } else {
            color = clan.getTagColor() == null || clan.getTagColor().isEmpty() ? "&6" : clan.getTagColor();
        }
        return color + format + clan.getTag();
    }
}
