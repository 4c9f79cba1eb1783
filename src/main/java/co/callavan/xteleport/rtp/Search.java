package co.callavan.xteleport.rtp;

import co.callavan.xteleport.teleport.Safety;

import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

/**
 * Picks a random point, loads its chunk, and looks for a safe block to stand on.
 */
public final class Search {

    /** Radius of the End's main island around 0,0, skipped unless allowed. */
    static final int MAIN_ISLAND = 1000;

    /** Rolls per attempt before giving up on finding a point inside the bounds. */
    static final int MAX_MISSES = 1_000;

    /** Blocks kept clear of the world border. */
    static final int BORDER_MARGIN = 16;

    /** Blocks not safe to stand on or in. */
    static final Set<Material> BAD_GROUND = Set.of(
            Material.LAVA, Material.MAGMA_BLOCK, Material.FIRE, Material.SOUL_FIRE,
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.CACTUS,
            Material.SWEET_BERRY_BUSH, Material.WITHER_ROSE, Material.POWDER_SNOW,
            Material.POINTED_DRIPSTONE, Material.WATER, Material.BUBBLE_COLUMN,
            Material.KELP, Material.KELP_PLANT, Material.SEAGRASS, Material.TALL_SEAGRASS,
            Material.BEDROCK);

    private final Plugin plugin;
    private final Safety.ChunkLoader loader;

    public record Found(Location location, int tries) {}

    public enum Start { STARTED, BUSY, ALREADY }

    /** Searches running now, capped by {@code begin}'s limit. */
    private final AtomicInteger running = new AtomicInteger();

    /** Who is mid-search: one search per player at a time. */
    private final Set<UUID> searching = ConcurrentHashMap.newKeySet();

    public Search(Plugin plugin, Safety.ChunkLoader loader) {
        this.plugin = plugin;
        this.loader = loader;
    }

    /** Admits a search: the player isn't already searching, and the running count is under the cap. */
    public Start begin(UUID player, int allowed) {
        // Adding first means that of two concurrent begins for one player, only one gets past; a
        // null player skips the mark but still takes a slot.
        if (player != null && !searching.add(player)) {
            return Start.ALREADY;
        }
        // Compare-and-set retries so that two threads can never both take the last slot.
        while (true) {
            int count = running.get();
            if (count >= allowed) {
                if (player != null) {
                    // The mark is undone so that a player turned away as BUSY can try again.
                    searching.remove(player);
                }
                return Start.BUSY;
            }
            if (running.compareAndSet(count, count + 1)) {
                return Start.STARTED;
            }
        }
    }

    /** Releases a search slot and the player's mark. */
    public void end(UUID player) {
        // Must be called exactly once per STARTED; calling it after BUSY or ALREADY would drive
        // the count below the true number.
        running.decrementAndGet();
        if (player != null) {
            searching.remove(player);
        }
    }

    public boolean searching(UUID player) {
        return searching.contains(player);
    }

    int running() {
        return running.get();
    }

    /**
     * Looks for a safe spot in the area and inside the world border; completes
     * with null after {@code attempts} misses.
     */
    public CompletableFuture<Found> find(World world, Area area) {
        CompletableFuture<Found> future = new CompletableFuture<>();
        try {
            WorldBorder border = world.getWorldBorder();
            // For a border of size 2000 centred on 0,0, the bounds are ±984. A border under 32
            // blocks wide gives empty bounds, so every attempt misses.
            double half = border.getSize() / 2 - BORDER_MARGIN;
            Location origin = border.getCenter();
            Bounds inside = new Bounds(
                    origin.getX() - half, origin.getX() + half,
                    origin.getZ() - half, origin.getZ() + half);
            // The main island is only skipped in the End.
            boolean skipMainIsland = world.getEnvironment() == World.Environment.THE_END && !area.allowMainIsland();
            attempt(world, area, inside, skipMainIsland, 1, future);
        } catch (RuntimeException e) {
            // A throw here would otherwise leave the future never completed.
            future.completeExceptionally(e);
        }
        return future;
    }

    /** The world border's square, less the margin. */
    record Bounds(double minX, double maxX, double minZ, double maxZ) {

        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /** The distance from a point to the farthest corner. */
        double furthest(double x, double z) {
            double dx = Math.max(Math.abs(minX - x), Math.abs(maxX - x));
            double dz = Math.max(Math.abs(minZ - z), Math.abs(maxZ - z));
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    private void attempt(World world, Area area, Bounds inside, boolean skipMainIsland, int attempt, CompletableFuture<Found> future) {
        int x = 0, z = 0;
        boolean fits = false;
        // No point beyond the border's farthest corner can be inside it, so the radius is capped there.
        double radius = Math.min(area.maxRadius(), inside.furthest(area.centerX(), area.centerZ()));
        // When even the capped radius is below the minimum, e.g. minimum 5000 but corner 3000, no
        // roll can fit, so the attempt fails at once.
        int budget = radius < area.minRadius() ? 0 : MAX_MISSES;
        for (int roll = 0; roll < budget; roll++) {
            int[] xz = pick(area.minRadius(), radius, area.centerX(), area.centerZ(), ThreadLocalRandom.current());
            x = xz[0];
            z = xz[1];
            // The long math keeps x*x from overflowing int past about 46341; the island is
            // measured from 0,0, not from the area's centre.
            if (inside.contains(x, z) && (!skipMainIsland || (long) x * x + (long) z * z >= (long) MAIN_ISLAND * MAIN_ISLAND)) {
                fits = true;
                break;
            }
        }
        if (!fits) {
            // Null is the search's one failure result.
            future.complete(null);
            return;
        }

        final int px = x, pz = z;
        // >> 4 rounds toward negative infinity, so x = -1 is in chunk -1. A failed or missing
        // chunk counts as a missed attempt.
        Safety.ChunkLoader.safely(loader, world, px >> 4, pz >> 4, !area.onlyGenerated()).whenComplete((chunk, error) -> {
            if (error != null || chunk == null) {
                next(world, area, inside, skipMainIsland, attempt, future);
                return;
            }
            // Block reads must run on the region that owns the chunk.
            Runnable findTheGround = () -> {
                Location safe;
                try {
                    safe = safeSpot(world, px, pz, area.blockedBiomes());
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                    return;
                }
                if (safe != null) {
                    // tries is the 1-based number of the attempt that succeeded.
                    future.complete(new Found(safe, attempt));
                } else {
                    next(world, area, inside, skipMainIsland, attempt, future);
                }
            };
            // Runs inline when this thread already owns the region, and schedules otherwise.
            if (Bukkit.isOwnedByCurrentRegion(world, px >> 4, pz >> 4)) {
                findTheGround.run();
            } else {
                Bukkit.getRegionScheduler().execute(plugin, world, px >> 4, pz >> 4, findTheGround);
            }
        });
    }

    private void next(World world, Area area, Bounds inside, boolean skipMainIsland, int attempt, CompletableFuture<Found> future) {
        // Stops after the configured number of attempts, or as soon as the plugin is disabled.
        if (attempt >= area.attempts() || !plugin.isEnabled()) {
            future.complete(null);
            return;
        }
        attempt(world, area, inside, skipMainIsland, attempt + 1, future);
    }

    /** Where to search and what to avoid. */
    public record Area(
            int centerX, int centerZ, int minRadius, int maxRadius,
            int attempts, boolean onlyGenerated, boolean allowMainIsland,
            Set<Biome> blockedBiomes) {}

    /** A random point in the area's ring. */
    static int[] pick(Area area, Random random) {
        // Unlike attempt, this uses maxRadius as given, without capping it at the border.
        return pick(area.minRadius(), area.maxRadius(), area.centerX(), area.centerZ(), random);
    }

    /** A point spread uniformly by area over the ring between the two radii. */
    static int[] pick(double minRadius, double maxRadius, double centerX, double centerZ, Random random) {
        // Taking the square root of a uniform value in r² spreads points evenly by area; with a
        // min of 0, a max of 100 and a roll of 0.25, the radius is 50.
        double radius = Math.sqrt(minRadius * minRadius + random.nextDouble() * (maxRadius * maxRadius - minRadius * minRadius));
        double angle = random.nextDouble() * Math.PI * 2;
        return new int[] {
                (int) Math.floor(centerX + radius * Math.cos(angle)),
                (int) Math.floor(centerZ + radius * Math.sin(angle))
        };
    }

    /**
     * A standing spot on the column's surface, or on the floor under a roof;
     * null when the ground or the room above it isn't safe, or the biome is blocked.
     */
    static Location safeSpot(World world, int x, int z, Set<Biome> blockedBiomes) {
        Block feet;
        // In a roofed world the top of the column is the roof, so the scan looks underneath it.
        if (world.hasCeiling()) {
            feet = floorUnderRoof(world, x, z);
        } else {
            feet = top(world, x, z);
        }
        if (feet == null || !goodGround(feet)) {
            return null;
        }
        Block stand = feet.getRelative(0, 1, 0);
        Block head = feet.getRelative(0, 2, 0);
        if (!room(stand) || !room(head)) {
            return null;
        }
        // The biome is read at the standing height, which matters where biomes vary by height.
        if (!blockedBiomes.isEmpty() && blockedBiomes.contains(world.getBiome(x, stand.getY(), z))) {
            return null;
        }
        // Face one of the four directions.
        float yaw = ThreadLocalRandom.current().nextInt(4) * 90;
        // +0.5 puts the player in the centre of the block.
        return new Location(world, x + 0.5, stand.getY(), z + 0.5, yaw, 0);
    }

    /** Over the world: the top of the column. */
    private static Block top(World world, int x, int z) {
        int y = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
        // A column with no blocks reports a height below the minimum, which gives null here.
        return y < world.getMinHeight() ? null : world.getBlockAt(x, y, z);
    }

    /**
     * Under a roof: scanning down from just below the logical height, the first
     * good ground with at least two blocks of room above it.
     */
    private static Block floorUnderRoof(World world, int x, int z) {
        // With a logical height of 128 the scan starts at 126, so the highest ground it can return
        // is 124, with feet and head at 125 and 126.
        int top = Math.min(world.getLogicalHeight(), world.getMaxHeight()) - 2;
        int open = 0;

        // The block at the minimum height itself is never checked.
        for (int y = top; y > world.getMinHeight(); y--) {
            Block block = world.getBlockAt(x, y, z);
            if (room(block)) {
                open++;
            } else {
                if (open >= 2 && goodGround(block)) {
                    return block;
                }
                // Any non-room block resets the count, so the two blocks of room must sit directly
                // above the ground.
                open = 0;
            }
        }
        return null;
    }

    /** Solid, not in {@link #BAD_GROUND}, and not leaves. */
    private static boolean goodGround(Block block) {
        Material type = block.getType();
        // Leaves are solid but are still rejected.
        return type.isSolid() && !BAD_GROUND.contains(type) && !Tag.LEAVES.isTagged(type);
    }

    private static boolean room(Block block) {
        Material type = block.getType();
        // Non-solid, non-liquid blocks such as grass or air count as room.
        return !type.isSolid() && !Safety.liquid(type) && !BAD_GROUND.contains(type);
    }
}
