// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;

public class Chunk {
    final List<BlockState> tileEntities = new ArrayList<>();
    boolean loaded;

    public BlockState[] getTileEntities() {
        return tileEntities.toArray(new BlockState[0]);
    }
}
