/*
 * Each ClanPointsAddEvent is matched to its clan by id, its points are added to that clan's
 * experience, and the clan is saved on every event.
 */
package org.zalnovel.clanAscend.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.api.event.ClanPointsAddEvent;
import org.zalnovel.clanAscend.objects.Clan;

/**
 * Handles the plugin's own API events: points given to a clan become clan experience.
 */
public class ClanEventListener implements Listener {

    private final ClanAscend plugin;

    public ClanEventListener(ClanAscend plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClanPointsAdd(ClanPointsAddEvent event) {
        Clan clan = plugin.getClanManager().getClan(event.getClanId());
        // An unknown clan id is ignored, so its points are dropped.
        if (clan == null) return;
        clan.setExperience(clan.getExperience() + event.getPoints());
        plugin.getClanManager().saveClan(clan);
    }
}
