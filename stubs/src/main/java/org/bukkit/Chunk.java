// Stand-in for the Paper API's org.bukkit.Chunk, for the stand-in server in stubs/.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();
}
