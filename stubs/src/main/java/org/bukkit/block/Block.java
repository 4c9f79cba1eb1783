// Stand-in for the Paper API's org.bukkit.block.Block, for the stand-in server in stubs/.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    Block getRelative(int modX, int modY, int modZ);

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();
}
