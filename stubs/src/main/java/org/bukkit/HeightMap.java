// Stand-in for the Paper API's org.bukkit.HeightMap, for the stand-in server in stubs/.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, WORLD_SURFACE
}
