/*
 * Takes the chat line a settings button asked for (ClanGUI sets the pending action). The line is
 * cancelled at the lowest priority, so it never reaches other players or ClanChatListener, and
 * the change itself is made on the main thread, where clan state is kept.
 */
package org.zalnovel.clanAscend.listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClanManager;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.Clan;

public class ClanSettingsChatListener implements Listener {

    private final ClanAscend plugin;
    private final LanguageManager lang;

    public ClanSettingsChatListener(ClanAscend plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        PendingChatAction action = plugin.getPendingChatAction(player.getUniqueId());
        if (action == null) return;
        event.setCancelled(true);
        plugin.clearPendingChatAction(player.getUniqueId());
        String input = event.getMessage().trim();
        Bukkit.getScheduler().runTask(plugin, () -> apply(player, action, input));
    }

    private void apply(Player player, PendingChatAction action, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            lang.send(player, "gui.chat.cancelled");
            return;
        }
        ClanManager clans = plugin.getClanManager();
        Clan clan = clans.getPlayerClan(player);
        if (clan == null) {
            lang.send(player, "clan.not_in_clan");
            return;
        }
        switch (action) {
            case SET_DESCRIPTION -> clan.setDescription(input);
            case SET_MAX_MEMBERS -> {
                // A limit below the current member count would leave the clan over its limit.
                int min = Math.max(1, clan.getMemberCount());
                int max;
                try {
                    max = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    max = -1;
                }
                if (max < min) {
                    lang.send(player, "gui.chat.invalid_number", lang.placeholders("min", String.valueOf(min)));
                    return;
                }
                clan.getSettings().put("maxMembers", max);
            }
            case SET_TAG -> {
                if (!clans.isValidTag(input)) {
                    lang.send(player, "clan.tag_length_error", lang.placeholders(
                            "min", String.valueOf(plugin.getConfig().getInt("clans.tag-min-length", 2)),
                            "max", String.valueOf(plugin.getConfig().getInt("clans.tag-max-length", 6))));
                    return;
                }
                clan.setTag(input);
            }
            case SET_NAME -> {
                // One word, as /clan create and /clan join take it.
                if (input.isEmpty() || input.contains(" ")) {
                    lang.send(player, "gui.chat.invalid_name");
                    return;
                }
                if (clans.getClan(input) != null) {
                    lang.send(player, "clan.already_exists");
                    return;
                }
                clans.renameClan(clan, input);
            }
        }
        clans.saveClan(clan);
        lang.send(player, "gui.chat.updated." + action.name().toLowerCase(), lang.placeholders("value", input));
    }
}
