// Stand-in of the Paper server: a block of a given material at a position.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

final class StandInBlock implements Block {
    private final Location location;
    private final Material type;

    StandInBlock(Location location, Material type) {
        this.location = location;
        this.type = type;
    }

    @Override public Material getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
}
