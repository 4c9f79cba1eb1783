package co.callavan.xteleport.api;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A server warp (or the spawn), saved by world name so it outlives the world being unloaded.
 */
public record Warp(String name, String world, double x, double y, double z, float yaw, float pitch) {

    /** Where it points, or {@code null} when its world isn't loaded. */
    public Location location() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
