/*
 * Asks the glow manager to re-check a player whenever something that can change their glow state
 * happens. Those events are a sneak toggle, an invisibility effect being added, changed or
 * removed, and joining the server. Every handler does nothing while the plugin has no glow
 * manager.
 */
package org.zalnovel.clanAscend.listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.zalnovel.clanAscend.ClanAscend;

public class GlowStateListener implements Listener {

    private final ClanAscend plugin;

    public GlowStateListener(ClanAscend plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled means the check runs only after other plugins have settled the
     * event, and never for a cancelled toggle.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        if (plugin.getGlowManager() == null) {
            return;
        }
        // The event fires before isSneaking changes, so the check waits one tick for the new state.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getGlowManager().evaluatePlayer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffectChange(EntityPotionEffectEvent event) {
        // Potion events also fire for mobs, and only players are evaluated.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (plugin.getGlowManager() == null) {
            return;
        }

        PotionEffect oldEffect = event.getOldEffect();
        PotionEffect newEffect = event.getNewEffect();
        // The change counts if invisibility is the old effect or the new one. This covers effects
        // being added (old null), removed (new null) or modified.
        boolean invisibilityChanged = (oldEffect != null && oldEffect.getType().equals(PotionEffectType.INVISIBILITY))
                || (newEffect != null && newEffect.getType().equals(PotionEffectType.INVISIBILITY));

        if (invisibilityChanged) {
            // Like the sneak toggle, the event comes before the effect changes.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getGlowManager().evaluatePlayer(player));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Delayed by 20 ticks after the join. The manager is looked up again inside the task
        // because it may have changed by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (plugin.getGlowManager() != null) {
                plugin.getGlowManager().evaluatePlayer(event.getPlayer());
            }
        }, 20L);
    }
}
