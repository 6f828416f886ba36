// Stand-in of the Paper API: a block at a position (implemented by standin.StandInBlock).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();
    Location getLocation();
}
