/*
 * Keeps players out of other clans' land: breaking, placing and right-clicking blocks in a chunk
 * claimed by a clan the player is not in is cancelled, with a message naming the owner.
 */
package org.zalnovel.clanAscend.listeners;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

public class ClaimProtectionListener implements Listener {

    /**
     * Looked up once, when the listener is constructed, and reused for every event.
     */
    private final ClanAscend plugin = ClanAscend.getInstance();

    /**
     * With ignoreCancelled, events another listener has already cancelled are skipped, so the
     * player gets no second denial message.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        protect(event.getPlayer(), event.getBlock(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        protect(event.getPlayer(), event.getBlock(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are checked; left-clicks, clicks into air and physical
        // actions such as stepping on a pressure plate pass untouched.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            protect(event.getPlayer(), event.getClickedBlock(), event);
        }
    }

    private void protect(Player player, Block block, Cancellable event) {
        // A null owner means the chunk is unclaimed, and anyone may act there.
        String ownerId = plugin.getClaimManager().getClanIdAt(block.getLocation());
        if (ownerId == null) return;
        Clan playerClan = plugin.getClanManager().getPlayerClan(player);
        // Owner and clan are compared by id string; a clanless player has no clan, falls through
        // and is denied in any claim.
        if (playerClan != null && playerClan.getId().equals(ownerId)) return;

        event.setCancelled(true);
        Clan owner = plugin.getClanManager().getClan(ownerId);
        // When the owner id no longer finds a clan, the message shows "?" for its name.
        plugin.getLanguageManager().send(player, "claim.protected", plugin.getLanguageManager().placeholders(
                "clan", owner == null ? "?" : owner.getName()));
    }
}
