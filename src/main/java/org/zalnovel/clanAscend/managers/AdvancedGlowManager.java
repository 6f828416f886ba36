/*
 * Keeps a permanent glowing potion effect on online players whose clan has a glow effect set,
 * while cosmetics are enabled. The glow is dropped while the player is sneaking, invisible, using
 * clan chat or near members of another clan. startGlowTask schedules a repeating pass over all
 * online players, and refreshAll or evaluatePlayer give an immediate update. The managedGlow set
 * records which players received the effect from this class. Removal therefore only touches glows
 * this class added, and applyGlow never re-adds an effect it already owns while the player has it.
 */
package org.zalnovel.clanAscend.managers;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.listeners.ClanChatListener;
import org.zalnovel.clanAscend.objects.Clan;

public class AdvancedGlowManager {

    private final ClanAscend plugin;
    /**
     * Concurrent set of player UUIDs whose GLOWING effect was added here. A glow with no entry in
     * the set is never removed by this class.
     */
    private final Set<UUID> managedGlow = ConcurrentHashMap.newKeySet();

    public AdvancedGlowManager(ClanAscend plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("glow-system.enabled", true);
    }

    public void startGlowTask() {
        // The interval is clamped to at least one tick. The first run is delayed by 40 ticks, then
        // repeats every interval.
        long interval = Math.max(1L, plugin.getConfig().getLong("glow-system.refresh-interval-ticks", 20L));
        new BukkitRunnable() {
            @Override public void run() {
                if (!isEnabled()) return;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    evaluatePlayer(player);
                }
            }
        }.runTaskTimer(plugin, 40L, interval);
    }

    public void evaluatePlayer(Player player) {
        if (player == null || !player.isOnline()) return;

        boolean wantsGlow = wantsGlow(player);
        // When the system is disabled, the suppression rules are skipped entirely. A player who
        // wants glow still gets it, and anyone else loses a glow this class added.
        if (!isEnabled()) {
            if (wantsGlow) applyGlow(player); else forceRemoveGlow(player);
            return;
        }

        // Suppression only matters for players who want glow. In every other case the managed glow
        // is removed, if present.
        boolean suppress = shouldSuppressGlow(player);
        if (wantsGlow && !suppress) {
            applyGlow(player);
        } else if (managedGlow.contains(player.getUniqueId())) {
            player.removePotionEffect(PotionEffectType.GLOWING);
            managedGlow.remove(player.getUniqueId());
        }
    }

    public void forceRemoveGlow(Player player) {
        // Ignores config and suppression rules, and does nothing for players this class never gave
        // a glow.
        if (player == null) return;
        if (managedGlow.contains(player.getUniqueId())) {
            player.removePotionEffect(PotionEffectType.GLOWING);
            managedGlow.remove(player.getUniqueId());
        }
    }

    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) evaluatePlayer(player);
    }

    private boolean wantsGlow(Player player) {
        if (!plugin.isCosmeticsEnabled()) return false;
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return false;
        String glow = clan.getGlowEffect();
        // A null value or "none" in any letter case means no glow. The actual effect name is not
        // used here.
        return glow != null && !glow.equalsIgnoreCase("none");
    }

    private boolean shouldSuppressGlow(Player player) {
        // Each rule has its own config key, defaulting to true. The first rule that matches wins,
        // and the scan over nearby players runs last.
        if (plugin.getConfig().getBoolean("glow-system.hide-when-sneaking", true) && player.isSneaking()) return true;
        if (plugin.getConfig().getBoolean("glow-system.hide-when-invisible", true) && player.hasPotionEffect(PotionEffectType.INVISIBILITY)) return true;
        ClanChatListener clanChat = plugin.getClanChatListener();
        if (clanChat != null && plugin.getConfig().getBoolean("glow-system.hide-during-clan-chat", true) && clanChat.isUsingClanChat(player)) return true;
        return shouldHideNearOthers(player);
    }

    private boolean shouldHideNearOthers(Player player) {
        if (!plugin.getConfig().getBoolean("glow-system.hide-near.enabled", true)) return false;
        Clan myClan = plugin.getClanManager().getPlayerClan(player);
        if (myClan == null) return false;

        boolean allies = plugin.getConfig().getBoolean("glow-system.hide-near.allies", true);
        boolean enemies = plugin.getConfig().getBoolean("glow-system.hide-near.enemies", true);
        if (!allies && !enemies) return false;

        // The radius is at least 1 and is compared squared. For example, radius 16 gives 256, so a
        // player 15 blocks away (225) counts as near.
        int radius = Math.max(1, plugin.getConfig().getInt("glow-system.hide-near.radius", 16));
        double radiusSq = (double) radius * radius;

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(player.getUniqueId())) continue;
            // Different worlds are skipped before distanceSquared, which throws for locations in
            // different worlds.
            if (other.getWorld() != player.getWorld()) continue;
            if (other.getLocation().distanceSquared(player.getLocation()) > radiusSq) continue;

            Clan otherClan = plugin.getClanManager().getPlayerClan(other);
            // Players without a clan and clanmates never cause hiding. Any other clan counts as an
            // ally or, if not allied, as an enemy.
            if (otherClan == null || otherClan.getId().equals(myClan.getId())) continue;
            boolean ally = plugin.getClanManager().isAllied(myClan, otherClan);
            if (ally && allies) return true;
            if (!ally && enemies) return true;
        }
        return false;
    }

    private void applyGlow(Player player) {
        // Death or milk clears the effect but not the entry, so the effect itself is checked too.
        if (managedGlow.contains(player.getUniqueId()) && player.hasPotionEffect(PotionEffectType.GLOWING)) return;
        // Integer.MAX_VALUE ticks makes the effect effectively permanent. Amplifier 0, with
        // ambient, particles and icon all turned off.
        player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false, false));
        managedGlow.add(player.getUniqueId());
    }
}
