// Stand-in of the Paper API: something that can shoot projectiles.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
