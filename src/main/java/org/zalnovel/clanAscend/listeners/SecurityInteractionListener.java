/*
 * Turns block clicks, pressure-plate steps and block breaks by clan members into calls to the
 * security manager's handleWorldInteraction, along with a readable block name. Both handlers run
 * at MONITOR priority and skip cancelled events, so they only see actions that other listeners let
 * through. Each event passes the same gates in order: the manager exists and is enabled, the
 * player has a clan, the trigger key is on, and the claim-location check passes. The first gate
 * that fails ends the handler silently. Config values are read at each event rather than cached.
 */
package org.zalnovel.clanAscend.listeners;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClanSecurityManager;
import org.zalnovel.clanAscend.objects.Clan;

/**
 * Detects interactions with security-relevant blocks (buttons, levers,
 * pressure plates, doors, trapdoors, gates) and block breaks, and passes
 * them to the clan-security system.
 *
 * Only clan members trigger it, and only if the matching
 * {@code security.reveal-on.*} key is enabled. When claims are enabled and
 * {@code security.only-in-own-claim} is set, the player must stand inside
 * their own clan's claim.
 */
public class SecurityInteractionListener implements Listener {

    private final ClanAscend plugin;

    public SecurityInteractionListener(ClanAscend plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        ClanSecurityManager security = plugin.getSecurityManager();
        if (security == null || !security.isEnabled()) return;

        // RIGHT_CLICK_BLOCK covers buttons, levers, doors and gates. PHYSICAL is the action fired
        // when a player steps on a pressure plate. Left clicks and air clicks stop here.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                && event.getAction() != Action.PHYSICAL) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        Player player = event.getPlayer();
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return;

        // For example, stepping on OAK_PRESSURE_PLATE yields "pressure-plates", so the key checked
        // next is security.reveal-on.pressure-plates.
        String trigger = resolveTrigger(block.getType());
        if (trigger == null) return;                  // not a config-gated block
        if (!triggerEnabled(trigger)) return;         // reveal-on.<trigger> = false

        if (!inAllowedArea(player, clan)) return;     // not in own claim

        // The manager receives the formatted name, for example "Oak Button" for OAK_BUTTON, not
        // the Material itself.
        security.handleWorldInteraction(player, prettyName(block.getType()));
    }

    /**
     * Block breaks by clan members are passed on as well, gated by
     * {@code security.reveal-on.block-break}.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        ClanSecurityManager security = plugin.getSecurityManager();
        if (security == null || !security.isEnabled()) return;

        Player player = event.getPlayer();
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) return;

        // Unlike interactions, any broken material counts here, because resolveTrigger is not
        // consulted.
        if (!triggerEnabled("block-break")) return;
        if (!inAllowedArea(player, clan)) return;     // not in own claim

        security.handleWorldInteraction(player, prettyName(event.getBlock().getType()));
    }

    /** Maps a clicked material to a config trigger key, or null to ignore. */
    private String resolveTrigger(Material material) {
        if (material == null) return null;
        // Matching uses only suffixes and exact names of the enum constant. Anything unmatched,
        // such as a chest or crafting table, returns null and is ignored even when right-clicked.
        String name = material.name();
        if (name.equals("LEVER")) return "levers";
        if (name.endsWith("_BUTTON") || name.equals("STONE_BUTTON")) return "buttons";
        if (name.endsWith("_PRESSURE_PLATE")) return "pressure-plates";
        if (name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR")
                || name.endsWith("_FENCE_GATE") || name.equals("IRON_TRAPDOOR")
                || name.endsWith("_GATE")) {
            return "doors-trapdoors";
        }
        return null;
    }

    private boolean triggerEnabled(String trigger) {
        // Default true so the feature works if the key is missing from config.yml
        return plugin.getConfig().getBoolean("security.reveal-on." + trigger, true);
    }

    /**
     * True anywhere when claims are disabled or only-in-own-claim is off;
     * otherwise only inside the player's own clan claim.
     */
    private boolean inAllowedArea(Player player, Clan playerClan) {
        // With claims turned off, the own-claim rule cannot apply, so every location passes.
        if (!plugin.isClaimsEnabled()) return true;
        if (!plugin.getConfig().getBoolean("security.only-in-own-claim", true)) return true;

        // The check uses the player's own position, not the position of the clicked or broken
        // block.
        Clan owner = plugin.getClanManager().getClanAtLocation(player.getLocation());
        // Unclaimed land and other clans' claims are not allowed.
        return owner != null && owner.getId().equals(playerClan.getId());
    }

    private String prettyName(Material material) {
        // For example, LIGHT_WEIGHTED_PRESSURE_PLATE becomes "light weighted pressure plate" here
        // and then "Light Weighted Pressure Plate".
        String raw = material.name().toLowerCase().replace('_', ' ');
        return capitalize(raw);
    }

    /**
     * The first character and every character after a space are upper-cased. Spaces are copied
     * unchanged, and an empty string returns empty.
     */
    private String capitalize(String s) {
        StringBuilder out = new StringBuilder(s.length());
        boolean cap = true;
        for (char c : s.toCharArray()) {
            if (c == ' ') { cap = true; out.append(c); }
            else if (cap) { out.append(Character.toUpperCase(c)); cap = false; }
            else out.append(c);
        }
        return out.toString();
    }
}
