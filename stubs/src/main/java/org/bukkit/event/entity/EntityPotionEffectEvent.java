// Stand-in of the Paper API: an entity's potion effect is added or removed.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private boolean cancelled;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect) {
        super(entity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
    }

    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
