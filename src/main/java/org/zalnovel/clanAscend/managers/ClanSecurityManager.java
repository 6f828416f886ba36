/*
 * Holds a clan's chat messages in memory while its stealth mode is on, then reveals them to online
 * members later. handleClanMessage queues formatted messages per clan id, up to a configured
 * limit. Turning stealth off, or a member's world interaction through handleWorldInteraction
 * (limited by a per-clan cooldown), broadcasts the queued messages that have not expired and
 * empties the queue. A repeating task started by the constructor drops messages older than the
 * TTL. Both maps are keyed by clan id, and clearClan empties both for one clan.
 */
package org.zalnovel.clanAscend.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

public class ClanSecurityManager {
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes; isExpired and the cleanup cutoff both measure
     * message age against this.
     */
    private static final long MESSAGE_TTL_MS = 10 * 60 * 1000L;

    private final ClanAscend plugin;
    private final LanguageManager lang;

    // clanId -> lista de mensajes pendientes (en memoria, caducan tras MESSAGE_TTL_MS)
    private final Map<String, List<QueuedMessage>> pendingMessages = new ConcurrentHashMap<>();
    /**
     * Clan id mapped to the time of its last alert, in epoch milliseconds; handleWorldInteraction
     * compares against it to apply the cooldown.
     */
    private final Map<String, Long> lastAlert = new ConcurrentHashMap<>();

    public ClanSecurityManager(ClanAscend plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
        // Every instance schedules its own cleanup timer, so each construction adds another
        // repeating task.
        startCleanupTask();
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("security.enabled", true);
    }

    public boolean isStealthEnabled(Clan clan) {
        return clan != null && clan.isStealthEnabled();
    }

    public int getPendingCount(Clan clan) {
        if (clan == null) return 0;
        List<QueuedMessage> queue = pendingMessages.get(clan.getId());
        return queue == null ? 0 : queue.size();
    }

    public boolean toggleStealth(Player player) {
        if (player == null) return false;
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return false;
        return setStealth(player, clan, !clan.isStealthEnabled());
    }

    public boolean setStealth(Player player, boolean enabled) {
        if (player == null) return false;
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return false;
        return setStealth(player, clan, enabled);
    }

    /**
     * The clan is saved before any message is sent. When stealth is turned off, pending messages
     * are delivered first, and the toggling player acts as trigger and hears the sound.
     */
    private boolean setStealth(Player player, Clan clan, boolean enabled) {
        clan.setStealthEnabled(enabled);
        plugin.getClanManager().saveClan(clan);

        if (enabled) {
            lang.send(player, "security.stealth.enabled");
        } else {
            deliverPendingMessages(clan, player);
            lang.send(player, "security.stealth.disabled");
        }
        return true;
    }

    /**
     * Intercepta mensajes de clan si el stealth está habilitado.
     * @return true si el mensaje fue absorbido.
     */
    public boolean handleClanMessage(Clan clan, String formatted, Player sender) {
        if (clan == null || formatted == null) return false;
        if (!isEnabled() || !isStealthEnabled(clan)) return false;

        // The limit is clamped to at least 1, so a zero or negative config value still keeps one
        // message. The loop drops the oldest entries from the front: with max 50 and 50 queued,
        // one is removed, then the new one is added, leaving 50.
        int max = Math.max(1, plugin.getConfig().getInt("security.max-queued-messages", 50));
        List<QueuedMessage> queue = pendingMessages.computeIfAbsent(clan.getId(), k -> new ArrayList<>());
        while (queue.size() >= max) {
            queue.remove(0);
        }
        // A null sender is stored as "?", and only a non-null sender is told that the message was
        // queued.
        queue.add(new QueuedMessage(formatted, sender == null ? "?" : sender.getName(), System.currentTimeMillis()));

        if (sender != null) {
            lang.send(sender, "security.stealth.message_queued");
        }
        // True tells the caller that the message was absorbed and must not be broadcast normally.
        return true;
    }

    /**
     * Avisa al clan de una interacción del jugador (con cooldown) y revela los mensajes pendientes.
     */
    public void handleWorldInteraction(Player player, String interaction) {
        if (!isEnabled() || player == null) return;
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return;

        // A negative cooldown is clamped to 0. With the default of 10 s (10000 ms), an alert at
        // time t blocks interactions until t+9999, and one at t+10000 goes through.
        long cooldownMs = Math.max(0, plugin.getConfig().getLong("security.alert-cooldown-seconds", 10)) * 1000L;
        long now = System.currentTimeMillis();
        Long last = lastAlert.get(clan.getId());
        if (last != null && now - last < cooldownMs) {
            return;
        }
        // The timestamp is recorded before the config flags are checked, so the cooldown applies
        // even when both notifying and revealing are off.
        lastAlert.put(clan.getId(), now);

        if (plugin.getConfig().getBoolean("security.notify-members", true)) {
            broadcastToClan(clan, "security.reveal.alert", lang.placeholders(
                    "player", player.getName(),
                    "interaction", interaction
            ));
        }

        if (plugin.getConfig().getBoolean("security.reveal-pending", true)) {
            deliverPendingMessages(clan, player);
        }
    }

    private void deliverPendingMessages(Clan clan, Player trigger) {
        if (clan == null) return;
        // remove takes the whole list out of the map at once, so messages queued afterwards start
        // a fresh list. Expired entries are discarded here and are never put back.
        List<QueuedMessage> queued = pendingMessages.remove(clan.getId());
        if (queued == null || queued.isEmpty()) return;

        List<QueuedMessage> delivered = new ArrayList<>();
        for (QueuedMessage qm : queued) {
            if (qm.isExpired()) {
                continue;
            }
            delivered.add(qm);
        }

        // If every message had expired, no header is sent and no sound is played.
        if (delivered.isEmpty()) return;

        broadcastToClan(clan, "security.reveal.pending_header", lang.placeholders(
                "count", String.valueOf(delivered.size())
        ));

        // The outer loop runs over messages, so every online member receives them in queue order,
        // oldest first.
        for (QueuedMessage qm : delivered) {
            for (UUID memberId : clan.getMemberUUIDs()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    member.sendMessage(lang.toComponent(qm.formatted));
                }
            }
        }

        if (trigger != null && trigger.isOnline()) {
            trigger.playSound(trigger.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
        }
    }

    public void clearClan(String clanId) {
        if (clanId == null) return;
        pendingMessages.remove(clanId);
        lastAlert.remove(clanId);
    }

    private void broadcastToClan(Clan clan, String path, Map<String, String> placeholders) {
        if (clan == null) return;
        for (UUID memberId : clan.getMemberUUIDs()) {
            Player online = Bukkit.getPlayer(memberId);
            if (online != null && online.isOnline()) {
                lang.send(online, path, placeholders);
            }
        }
    }

    /**
     * 20 * 60 * 5 = 6000 ticks, which is five minutes at 20 ticks per second, both as the first
     * delay and as the period.
     */
    private void startCleanupTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long cutoff = System.currentTimeMillis() - MESSAGE_TTL_MS;
                for (Map.Entry<String, List<QueuedMessage>> entry : pendingMessages.entrySet()) {
                    entry.getValue().removeIf(qm -> qm.createdAt < cutoff);
                    if (entry.getValue().isEmpty()) {
                        // ConcurrentHashMap permits removal while its entry set is being iterated,
                        // because its iterators are weakly consistent.
                        pendingMessages.remove(entry.getKey());
                    }
                }
            }
        }.runTaskTimer(plugin, 20L * 60 * 5, 20L * 60 * 5);
    }

    private static final class QueuedMessage {
        private final String formatted;
        private final String sender;
        private final long createdAt;

        private QueuedMessage(String formatted, String sender, long createdAt) {
            this.formatted = formatted;
            this.sender = sender;
            this.createdAt = createdAt;
        }

        private boolean isExpired() {
            return System.currentTimeMillis() - createdAt > MESSAGE_TTL_MS;
        }
    }
}
