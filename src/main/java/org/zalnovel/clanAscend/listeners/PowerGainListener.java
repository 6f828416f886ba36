/*
 * Turns player deaths into power changes through PowerManager. The victim always takes the death
 * action and a death stat. The killer gets the kill action and a kill stat only when they are in a
 * clan and the victim is not a clanmate or ally.
 */
package org.zalnovel.clanAscend.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClanManager;
import org.zalnovel.clanAscend.managers.PowerManager;
import org.zalnovel.clanAscend.objects.Clan;

public class PowerGainListener implements Listener {

    private final PowerManager powerManager;
    private final ClanManager clanManager;

    public PowerGainListener(ClanAscend plugin) {
        this.powerManager = plugin.getPowerManager();
        this.clanManager = plugin.getClanManager();
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // This applies to every death, including deaths with no player killer.
        powerManager.handleAction(victim, PowerManager.PowerAction.DEATH);
        powerManager.updatePlayerStats(victim.getUniqueId(), false);

        // A self-kill, or a death with no player killer, gives nobody a reward.
        if (killer != null && !killer.equals(victim)) {
            Clan killerClan = clanManager.getPlayerClan(killer);
            Clan victimClan = clanManager.getPlayerClan(victim);

            // No power gain for killing allies or members of the own clan
            if (killerClan != null && (victimClan == null || (!killerClan.isAlliedWith(victimClan.getId()) && !killerClan.getId().equals(victimClan.getId())))) {
                // A killer with no clan never reaches this point. A clanless victim always counts.
                // For example, a clanned killer who kills a clanless player gains power.
                powerManager.handleAction(killer, PowerManager.PowerAction.PLAYER_KILL);
                // true records a kill, and the false passed for the victim above records a death.
                powerManager.updatePlayerStats(killer.getUniqueId(), true);
            }
        }
    }
}
