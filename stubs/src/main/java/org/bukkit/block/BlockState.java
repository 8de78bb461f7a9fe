// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit.block;

import org.bukkit.Location;

/** A block with data of its own, such as a chest. */
public class BlockState {
    private final Location location;

    public BlockState(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
