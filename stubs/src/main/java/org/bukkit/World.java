// Stand-in for the Paper API's org.bukkit.World, for the stand-in server in stubs/.
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public interface World {

    String getName();

    UUID getUID();

    int getMinHeight();

    int getMaxHeight();

    int getLogicalHeight();

    boolean hasCeiling();

    Environment getEnvironment();

    WorldBorder getWorldBorder();

    Block getBlockAt(int x, int y, int z);

    /** The y of the highest block counted by the height map; below the minimum height for an empty column. */
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    Biome getBiome(int x, int y, int z);

    Location getSpawnLocation();

    /** Completes with the chunk, or with null when {@code gen} is false and it was never generated. */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
