package co.callavan.xteleport.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One of a player's homes, saved by world name so it outlives the world being unloaded.
 */
public record Home(UUID owner, String name, String world, double x, double y, double z, float yaw, float pitch) {

    /** Where it points, or {@code null} when its world isn't loaded. */
    public Location location() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
