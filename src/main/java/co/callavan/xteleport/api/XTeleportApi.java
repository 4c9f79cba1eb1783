package co.callavan.xteleport.api;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The hooks into xTeleport for other plugins.
 *
 * <p>
 * Get it through {@link #get} and declare {@code depend: [xTeleport]} in
 * your plugin.yml so it is loaded by the time yours runs.
 */
public interface XTeleportApi {

    /**
     * Finds the plugin behind the API.
     *
     * @throws IllegalStateException if xTeleport isn't enabled
     */
    static XTeleportApi get() {
        // The services manager gives null when nothing has registered this interface, so a missing
        // or disabled xTeleport fails here with a clear message rather than later with a
        // NullPointerException.
        final XTeleportApi api = Bukkit.getServicesManager().load(XTeleportApi.class);
        // A plugin that only softdepends on xTeleport has to catch this, or check that xTeleport
        // is enabled before calling.
        if (api == null)
            throw new IllegalStateException("xTeleport isn't enabled. Add it to depend (or softdepend and check first).");

        return api;
    }

    /**
     * Sends someone somewhere, through the same warmup, cooldown,
     * economy, protection checks and effects as everything xTeleport
     * does on its own.
     *
     * @return how it went, completing once the teleport is done
     */
    CompletableFuture<TeleportResult> teleport(Player player, Location to, TeleportOptions options);

    /**
     * How much longer they have to wait on the given cooldown.
     *
     * @return the time left, zero when they are not waiting
     */
    Duration cooldown(UUID player, String key);

    /** Their homes, if they have been loaded since they logged in. */
    Optional<List<Home>> cachedHomes(UUID player);

    /** Their homes, from memory or from the storage. */
    CompletableFuture<List<Home>> homes(UUID player);

    /**
     * Sets (or moves) one of their homes to the given spot.
     * 
     * @return whether it was saved, counting the usual checks: name, world,
     *         and whether they are over their limit
     */
    CompletableFuture<Boolean> setHome(UUID player, String name, Location location);

    /**
     * Deletes one of their homes.
     * 
     * @return whether there was such a home
     */
    CompletableFuture<Boolean> deleteHome(UUID player, String name);

    /**
     * How many homes this player may have.
     */
    int homeLimit(Player player);

    /**
     * The current warps. Show them wherever you like; teleport there
     * through {@link #teleport}, so the rest of the chain runs.
     */
    List<Warp> warps();

    /** Looks one warp up by name. */
    Optional<Warp> warp(String name);

    /** Creates a warp. */
    CompletableFuture<Boolean> setWarp(String name, Location location);

    /** Removes a warp. */
    CompletableFuture<Boolean> deleteWarp(String name);

    /** Where the server's {@code /spawn} sends people, if anywhere. */
    Optional<Location> spawn();

    /**
     * Searches the world for a safe random spot within the given settings.
     */
    CompletableFuture<Optional<Location>> findSafeLocation(World world, RtpSettings settings);
}
