/*
 * The joint between clan cosmetics and the players who show them: glows are re-evaluated once the
 * clans are loaded, and list names with an animated tag style are refreshed often enough to move.
 */
package org.zalnovel.clanAscend.managers;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.listeners.ClanTagListener;
import org.zalnovel.clanAscend.objects.Clan;

public class EffectsManager {

    private final ClanAscend plugin;

    public EffectsManager(ClanAscend plugin) {
        this.plugin = plugin;
    }

    /**
     * Every 10 ticks, faster than the 1500 ms colour step of the cycling style. The tag listener is
     * looked up on each run because it is created after this task starts.
     */
    public void startEffectTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ClanTagListener tags = plugin.getClanTagListener();
            if (tags == null) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                Clan clan = plugin.getClanManager().getPlayerClan(player);
                if (clan != null && ("cycling".equals(clan.getTagStyle()) || "color_change".equals(clan.getTagStyle()))) {
                    tags.updatePlayerListName(player);
                }
            }
        }, 10L, 10L);
    }

    public void refreshAllCosmeticGlows() {
        if (plugin.getGlowManager() != null) {
            plugin.getGlowManager().refreshAll();
        }
    }
}
