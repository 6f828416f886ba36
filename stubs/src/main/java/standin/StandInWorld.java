// Stand-in of the Paper server: a world known by name; no terrain is kept.
package standin;

import org.bukkit.Location;
import org.bukkit.World;

final class StandInWorld implements World {
    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override public String getName() { return name; }

    Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
}
