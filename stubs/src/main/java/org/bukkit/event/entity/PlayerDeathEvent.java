// Stand-in of the Paper API: a player dies.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Holds the dying player as its entity; unlike Paper, whose death event can be cancelled, this one
 * does not implement Cancellable.
 */
public class PlayerDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
