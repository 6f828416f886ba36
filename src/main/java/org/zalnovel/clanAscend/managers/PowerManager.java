/*
 * Every power change goes through changePower, which clamps the value and writes only real
 * changes. Kills and deaths arrive through handleAction with configured amounts, and the repeating
 * task adds online gains on the main thread. Kill and death counters are separate from power and
 * saved with the whole clan. The repeating task is held in onlineTask between start and stop.
 */
package org.zalnovel.clanAscend.managers;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;
import org.zalnovel.clanAscend.objects.ClanMember;

/**
 * Clan power: kills raise it, deaths lower it, and clans with members online gain a little on a
 * timer. Power always stays within 0..maxPower.
 */
public class PowerManager {

    public enum PowerAction { PLAYER_KILL, DEATH }

    private final ClanAscend plugin;
    private BukkitTask onlineTask;

    public PowerManager(ClanAscend plugin) {
        this.plugin = plugin;
    }

    public void handleAction(Player player, PowerAction action) {
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return;
        // The switch covers both enum values, so it needs no default branch; the death amount is
        // negated here.
        changePower(clan, switch (action) {
            case PLAYER_KILL -> plugin.getConfig().getInt("power.kill-gain", 10);
            case DEATH -> -plugin.getConfig().getInt("power.death-loss", 5);
        });
    }

    private void changePower(Clan clan, int amount) {
        // Example with max 100: power 98 plus 10 becomes 100, and power 3 minus 5 becomes 0.
        int power = Math.max(0, Math.min(clan.getMaxPower(), clan.getPower() + amount));
        // A clan already at the cap or at zero causes no database write.
        if (power == clan.getPower()) return;
        clan.setPower(power);
        plugin.getDataManager().updateClanPower(clan);
    }

    public void updatePlayerStats(UUID playerUuid, boolean kill) {
        Clan clan = plugin.getClanManager().getPlayerClan(playerUuid);
        ClanMember member = clan == null ? null : clan.getMember(playerUuid);
        if (member == null) return;
        if (kill) member.setKills(member.getKills() + 1);
        else member.setDeaths(member.getDeaths() + 1);
        plugin.getClanManager().saveClan(clan);
    }

    public void startOnlinePowerTask() {
        // Seconds times 20 ticks, so the default 300 gives 6000 ticks. The interval is read once
        // here, while the gain is read on every run.
        long period = plugin.getConfig().getInt("power.online-interval-seconds", 300) * 20L;
        onlineTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A clan gains once per interval, however many of its members are online.
            Set<Clan> clans = new LinkedHashSet<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                Clan clan = plugin.getClanManager().getPlayerClan(player);
                if (clan != null) clans.add(clan);
            }
            int gain = plugin.getConfig().getInt("power.online-gain", 1);
            for (Clan clan : clans) changePower(clan, gain);
        }, period, period);
    }

    public void stopOnlinePowerTask() {
        if (onlineTask != null) {
            // Clearing the field makes a second stop do nothing.
            onlineTask.cancel();
            onlineTask = null;
        }
    }
}
