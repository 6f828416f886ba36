/*
 * Members of one clan cannot hurt each other: player-on-player damage, by melee or by a projectile
 * a player shot, is cancelled when both are in the same clan.
 */
package org.zalnovel.clanAscend.listeners;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

public class FriendlyFireListener implements Listener {

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player p) {
            attacker = p;
        }
        if (attacker == null || attacker.equals(victim)) return;

        Clan clan = ClanAscend.getInstance().getClanManager().getPlayerClan(attacker);
        if (clan != null && clan.isMember(victim.getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
