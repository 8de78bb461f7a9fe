// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;

/** A block state with an inventory. */
public class Container extends BlockState {
    private final Inventory inventory;

    public Container(Location location, Inventory inventory) {
        super(location);
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
