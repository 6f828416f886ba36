// Stand-in of the Paper API: a player clicks a block or steps on a plate.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final Block clicked;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, Block clicked) {
        super(player);
        this.action = action;
        this.clicked = clicked;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    /**
     * A plain flag here; Bukkit derives it from the block-use result, and setting it also denies
     * item use.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
