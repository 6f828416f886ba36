/*
 * Credits a KoTH capture to the capturing player's clan. Captures by nobody or by a clanless
 * player are ignored. Otherwise the clan's capture count is raised and saved, and then a
 * ClanPointsAddEvent for one point is fired, with a reason naming the captured KoTH.
 */
package org.zalnovel.clanAscend.listeners;

import com.artillexstudios.axkoth.api.events.AxKothCapturedEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.api.event.ClanPointsAddEvent;
import org.zalnovel.clanAscend.objects.Clan;

public class AxKothListener implements Listener {

    private final ClanAscend plugin;

    public AxKothListener(ClanAscend plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onKothCaptured(AxKothCapturedEvent event) {
        Player player = event.getCapturer();
        // The capturer can be null, and then there is no player to map to a clan.
        if (player == null) {
            return;
        }

        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) {
            return;
        }

        clan.incrementKothCaptures();
        // The clan is saved before the points event is fired, so listeners to that event see the
        // updated capture count.
        plugin.getClanManager().saveClan(clan);

        // The reason has the form "koth_capture:" followed by the KoTH name, for example
        // "koth_capture:Center".
        Bukkit.getPluginManager().callEvent(new ClanPointsAddEvent(clan.getId(), clan.getName(), 1, "koth_capture:" + event.getKoth().getName()));
    }
}
