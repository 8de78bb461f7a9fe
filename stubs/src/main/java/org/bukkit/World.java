// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class World {
    private final String name;
    private final Location spawn;
    private final Map<String, Chunk> chunks = new HashMap<>();

    public World(String name) {
        this.name = name;
        spawn = new Location(this, 0, 64, 0);
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return spawn;
    }

    /** The chunk at those chunk coordinates, loaded if it was not. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(x + "," + z, k -> new Chunk());
        chunk.loaded = true;
        return chunk;
    }

    public void loadChunk(int x, int z) {
        getChunkAt(x, z);
    }

    public void unloadChunk(int x, int z) {
        Chunk chunk = chunks.get(x + "," + z);
        if (chunk != null) chunk.loaded = false;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(c -> c.loaded).toArray(Chunk[]::new);
    }
}
