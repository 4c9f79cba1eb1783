package co.callavan.xteleport.teleport;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.plugin.Plugin;

/**
 * Checks that a teleport won't drop anyone into lava, a fall, or a wall.
 *
 * <p>Asynchronous: it loads the destination chunk through the given loader first.
 * The block scan itself runs on the destination's region thread.</p>
 */
public final class Safety {

    /** Blocks that hurt or set you alight. */
    static final Set<Material> HURTS = Set.of(Material.LAVA, Material.FIRE, Material.SOUL_FIRE,
            Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.CACTUS, Material.SWEET_BERRY_BUSH, Material.WITHER_ROSE,
            Material.POWDER_SNOW, Material.POINTED_DRIPSTONE);

    private Safety() {}

    /** Checks {@code spot}, loading the chunks it needs asynchronously. */
    public static CompletableFuture<Boolean> check(Plugin plugin, ChunkLoader chunks, Location spot, int maxFall) {
        // A location whose world isn't loaded is unsafe at once, and no chunk is requested.
        World world = spot.isWorldLoaded() ? spot.getWorld() : null;
        if (world == null) {
            return CompletableFuture.completedFuture(false);
        }

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The shift turns block coordinates into chunk coordinates, flooring negatives: 17 >> 4 is
        // 1 and -1 >> 4 is -1. The true flag allows generating the chunk.
        ChunkLoader.safely(chunks, world, spot.getBlockX() >> 4, spot.getBlockZ() >> 4, true)
                .whenComplete((loaded, failure) -> {
                    // A failed or empty load counts as unsafe rather than as an error.
                    if (failure != null || loaded == null) {
                        result.complete(false);
                    } else {
                        onRegion(plugin, spot, () -> {
                            try {
                                result.complete(arrival(spot, maxFall));
                            } catch (RuntimeException failureOnRegion) {
                                result.completeExceptionally(failureOnRegion);
                            }
                        });
                    }
                });
        return result;
    }

    /** The seam over XTeleport's chunk loader. */
    @FunctionalInterface
    public interface ChunkLoader {

        CompletableFuture<Chunk> load(World world, int chunkX, int chunkZ, boolean generate);

        /** Calls the loader and turns anything it throws synchronously into a failed future. */
        static CompletableFuture<Chunk> safely(ChunkLoader loader, World world, int chunkX, int chunkZ, boolean generate) {
            try {
                // A synchronous throw becomes a failed future, so callers only handle one failure
                // path.
                return loader.load(world, chunkX, chunkZ, generate);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    static void onRegion(Plugin plugin, Location spot, Runnable body) {
        // Already on the owning region thread: the body runs inline, otherwise it is scheduled
        // there.
        if (Bukkit.isOwnedByCurrentRegion(spot)) {
            body.run();
        } else {
            Bukkit.getRegionScheduler().execute(plugin, spot, body);
        }
    }

    /** Is {@code spot} a safe place to arrive? Must run on its region thread. */
    public static boolean arrival(Location spot, int maxFall) {
        World world = spot.getWorld();
        int x = spot.getBlockX();
        int y = spot.getBlockY();
        int z = spot.getBlockZ();

        // The feet must lie strictly above the minimum height and below the maximum height.
        if (y <= world.getMinHeight() || y >= world.getMaxHeight()) {
            return false;
        }
        if (!world.getWorldBorder().isInside(spot)) {
            return false;
        }

        Block feet = world.getBlockAt(x, y, z);
        Block head = feet.getRelative(0, 1, 0);
        // spot.getY() - y is how far into the feet block the spot sits; Y 64.5 in block 64 gives
        // 0.5. The spot fails if the feet are embedded in an occluding block or the head is in
        // one.
        if (harmful(feet) || harmful(head)
                || (inside(feet, spot.getY() - y) || head.getType().isOccluding())) {
            return false;
        }

        // Walk down to the ground. Above it air is fine; on it, or in it, we arrive.
        int from = (int) Math.floor(spot.getY() - 0.01);
        // The 0.01 makes a spot exactly on a surface start at the block beneath. Y 65.0 scans from
        // 64, while Y 64.5 also starts at 64.
        for (int below = from; below >= world.getMinHeight(); below--) {
            Block block = world.getBlockAt(x, below, z);
            Material type = block.getType();

            // A hazard under the spot makes it unsafe even when the fall to it would be short.
            if (HURTS.contains(type)) {
                return false;
            }
            // Water or any water-like block breaks the fall.
            if (liquid(type) || UNDERWATER.contains(type)
                    || (block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged())) {
                return true;
            }
            if (type.isSolid() || Tag.CLIMBABLE.isTagged(type)) {
                // The fall counts whole blocks from the starting block. From 64 to ground at 60 is
                // 4, allowed when maxFall is at least 4.
                return from - below <= maxFall;
            }
        }
        // No ground down to the bottom of the world means a fall into the void.
        return false;
    }

    /** How much of a voxel each block physically takes, where it isn't a full cube. */
    private static final Map<Material, Double> SHORT = Map.of(
            Material.SOUL_SAND, 0.875, Material.MUD, 0.875,
            Material.FARMLAND, 0.9375, Material.DIRT_PATH, 0.9375);

    /** Plants that live under water. */
    private static final Set<Material> UNDERWATER = EnumSet.of(
            Material.KELP, Material.KELP_PLANT, Material.SEAGRASS, Material.TALL_SEAGRASS);

    /**
     * Blocks that don't occlude never count as enclosing the feet.
     */
    private static boolean inside(Block block, double yInside) {
        if (!block.getType().isOccluding()) {
            return false;
        }
        // The 0.001 lets a spot exactly on top still count as on it. Soul sand (0.875) holds a
        // spot at 0.875 but encloses one at 0.5.
        return yInside < SHORT.getOrDefault(block.getType(), 1.0) - 0.001;
    }

    /**
     * A bubble column counts as liquid. Lava is here too, but the scan checks HURTS first.
     */
    public static boolean liquid(Material material) {
        return material == Material.WATER || material == Material.LAVA || material == Material.BUBBLE_COLUMN;
    }

    private static boolean harmful(Block block) {
        return HURTS.contains(block.getType());
    }
}
