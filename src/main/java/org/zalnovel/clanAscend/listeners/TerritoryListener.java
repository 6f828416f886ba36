/*
 * Tells a player whose land they walk into: the owning clan when the chunk they enter has another
 * owner than the one they left, or the wilderness when they leave claimed land.
 */
package org.zalnovel.clanAscend.listeners;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClaimManager;
import org.zalnovel.clanAscend.objects.Clan;

public class TerritoryListener implements Listener {

    private final ClanAscend plugin;

    public TerritoryListener(ClanAscend plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        ClaimManager claims = plugin.getClaimManager();
        String from = claims.getClanIdAt(event.getFrom());
        String to = claims.getClanIdAt(event.getTo());
        // Moving within one owner's land (or within the wilderness) says nothing.
        if (Objects.equals(from, to)) return;

        Clan owner = to == null ? null : plugin.getClanManager().getClan(to);
        if (owner == null) {
            plugin.getLanguageManager().send(event.getPlayer(), "territory.wilderness");
        } else {
            plugin.getLanguageManager().send(event.getPlayer(), "territory.enter",
                    plugin.getLanguageManager().placeholders("clan", owner.getName()));
        }
    }
}
