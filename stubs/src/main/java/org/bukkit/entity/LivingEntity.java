// Stand-in of the Paper API: an entity with health and potion effects.
package org.bukkit.entity;


import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    Player getKiller();
}
