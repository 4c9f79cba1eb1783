/*
 * Keeps an in-memory copy of warps, keyed by Homes.key of the name, and of the spawn; load fills
 * it from server data, and setWarp, deleteWarp and setSpawn change it before the store write
 * finishes. The warps map is replaced as a whole unmodifiable TreeMap under the instance lock, so
 * readers of the volatile field get a consistent snapshot without locking. When a store write
 * fails, the previous value comes back only if the cache still holds that write.
 */
package co.callavan.xteleport.warp;

import co.callavan.xteleport.api.Warp;
import co.callavan.xteleport.home.Homes;
import co.callavan.xteleport.storage.Store;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** Snapshot storage for server warps and spawn, backed by the store. */
public final class Places {

    private final Store store;
    /**
     * Swapped whole and never mutated; it starts empty, so lookups before load find nothing.
     */
    private volatile Map<String, Warp> warps = Map.of();
    private volatile Warp spawn;
    private volatile boolean loaded;

    public Places(Store store) {
        this.store = store;
    }

    public synchronized void load(Store.ServerData data) {
        Map<String, Warp> snapshot = new TreeMap<>();
        data.warps().forEach(warp -> snapshot.put(Homes.key(warp.name()), warp));
        warps = Collections.unmodifiableMap(snapshot);
        spawn = data.spawn();
        loaded = true;
    }

    public boolean loaded() {
        return loaded;
    }

    public List<Warp> warps() {
        return List.copyOf(warps.values());
    }

    public Optional<Warp> warp(String name) {
        return Optional.ofNullable(warps.get(Homes.key(name)));
    }

    public CompletableFuture<Boolean> setWarp(Warp warp) {
        String key = Homes.key(warp.name());
        // The cache is updated before the store finishes, so success leaves it as it is (a newer
        // write may be there). On failure, replaceIf restores the previous warp only if this
        // write is still in place.
        Warp previous = put(key, warp);
        return store.saveWarp(warp).whenComplete((done, error) -> {
            if (error != null) replaceIf(key, warp, previous);
        });
    }

    public CompletableFuture<Boolean> deleteWarp(String name) {
        String key = Homes.key(name);
        Warp previous = put(key, null);
        return store.deleteWarp(name).whenComplete((done, error) -> {
            if (error != null) replaceIf(key, null, previous);
        });
    }

    private synchronized Warp put(String key, Warp warp) {
        Map<String, Warp> next = new TreeMap<>(warps);
        // A delete is a put of null; either branch returns what the key held before, or null if it
        // was absent.
        Warp previous = warp == null ? next.remove(key) : next.put(key, warp);
        warps = Collections.unmodifiableMap(next);
        return previous;
    }

    private synchronized void replaceIf(String key, Warp expected, Warp replacement) {
        // Identity comparison: a later put of an equal but distinct Warp object counts as a change
        // and is kept.
        if (warps.get(key) != expected) return;
        // Nothing to restore when the key was absent and stays absent, as after deleting a warp
        // that never existed.
        if (expected == null && replacement == null) return;
        put(key, replacement);
    }

    public Warp storedSpawn() {
        return spawn;
    }

    public CompletableFuture<Boolean> setSpawn(Warp next) {
        Warp previous;
        synchronized (this) {
            previous = spawn;
            spawn = next;
        }
        // As with warps, success keeps whatever is set now; a failure undoes only this write.
        return store.saveSpawn(next).whenComplete((done, error) -> {
            synchronized (this) {
                if (error != null && spawn == next) spawn = previous;
            }
        });
    }

    public Location spawn() {
        Warp current = spawn;
        Location location = current == null ? null : current.location();
        if (location != null) return location;
        List<World> worlds = Bukkit.getWorlds();
        // With no stored spawn location, the first loaded world's spawn is used, or null when no
        // world is loaded.
        return worlds.isEmpty() ? null : worlds.getFirst().getSpawnLocation();
    }

    public static Warp of(String name, Location location) {
        return new Warp(name, location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }
}
