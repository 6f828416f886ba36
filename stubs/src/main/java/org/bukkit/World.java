// Stand-in of the Paper API: a world, known by name (implemented by standin.StandInWorld).
package org.bukkit;

public interface World {
    String getName();
}
