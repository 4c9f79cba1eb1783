// Part of the plain stand-in for a Paper server (stubs/): a flat world, its blocks, chunks, border and biomes.
package stubs.server;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A world from a flat generator; blocks set on it are kept as changes over the generated layers. */
public final class FlatWorld implements World {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Environment environment;
    private final Map<Pos, Material> changes = new ConcurrentHashMap<>();
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private volatile Biome biome = Biome.PLAINS;
    private volatile double borderSize = 59_999_968;

    private record Pos(int x, int y, int z) {}

    FlatWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.environment = environment;
        // The chunks around the spawn exist from the start, as a server keeps them.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) generated.add(chunkKey(x, z));
    }

    /** Sets the biome of the whole world (plains until set). */
    public void setBiome(Biome biome) {
        this.biome = biome;
    }

    /** The block the generator puts at a height. */
    private Material layer(int y) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        return switch (environment) {
            case NORMAL -> y == -64 ? Material.BEDROCK : y < 60 ? Material.STONE : y < 64 ? Material.DIRT
                    : y == 64 ? Material.GRASS_BLOCK : Material.AIR;
            case NETHER -> y == 0 || y == 127 ? Material.BEDROCK : y <= 64 ? Material.NETHERRACK : Material.AIR;
            case THE_END -> y <= 64 ? Material.END_STONE : Material.AIR;
        };
    }

    Material type(int x, int y, int z) {
        Material set = changes.get(new Pos(x, y, z));
        return set != null ? set : layer(y);
    }

    void set(int x, int y, int z, Material type) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        generated.add(chunkKey(x >> 4, z >> 4));
        if (type == layer(y)) changes.remove(new Pos(x, y, z));
        else changes.put(new Pos(x, y, z), type);
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return id; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    @Override public int getLogicalHeight() { return environment == Environment.NETHER ? 128 : getMaxHeight() - getMinHeight(); }
    @Override public boolean hasCeiling() { return environment == Environment.NETHER; }
    /**
     * The whole world has one biome, so the coordinates are ignored, unlike Paper, where each
     * position has its own.
     */
    @Override public Biome getBiome(int x, int y, int z) { return biome; }
    /**
     * The spawn is always at 0.5, 65, 0.5 in every environment, where Paper keeps a spawn for each
     * world that can be moved.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 65, 0.5); }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        // Reading a block generates its chunk, as a server does.
        generated.add(chunkKey(x >> 4, z >> 4));
        return new FlatBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            Material type = type(x, y, z);
            boolean counts = switch (heightMap) {
                case WORLD_SURFACE -> !type.isAir();
                case OCEAN_FLOOR -> type.isSolid();
                case MOTION_BLOCKING -> type.isSolid() || type == Material.WATER || type == Material.LAVA;
                // Only oak leaves are skipped here, while in Minecraft this heightmap skips every
                // kind of leaves.
                case MOTION_BLOCKING_NO_LEAVES -> (type.isSolid() || type == Material.WATER || type == Material.LAVA)
                        && type != Material.OAK_LEAVES;
            };
            if (counts) return y;
        }
        return getMinHeight() - 1;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        CompletableFuture<Chunk> chunk = new CompletableFuture<>();
        // Completes later, on the server thread, as Paper's loader does.
        server.ticks().later(() -> {
            if (gen) generated.add(chunkKey(x, z));
            chunk.complete(generated.contains(chunkKey(x, z)) ? new FlatChunk(this, x, z) : null);
        });
        return chunk;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return new WorldBorder() {
            @Override public double getSize() { return borderSize; }
            @Override public void setSize(double newSize) { borderSize = newSize; }
            // The centre is fixed at 0, 0 here, while Paper's border has a centre that can be
            // moved.
            @Override public Location getCenter() { return new Location(FlatWorld.this, 0, 0, 0); }

            @Override
            public boolean isInside(Location at) {
                double half = borderSize / 2;
                return at.getWorld() == FlatWorld.this && Math.abs(at.getX()) <= half && Math.abs(at.getZ()) <= half;
            }
        };
    }

    @Override
    public String toString() {
        return "FlatWorld{" + name + "}";
    }

    private record FlatChunk(World world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
    }

    private record Data(Material type) implements BlockData {}

    private record FlatBlock(FlatWorld world, int x, int y, int z) implements Block {
        @Override public Material getType() { return world.type(x, y, z); }
        @Override public void setType(Material type) { world.set(x, y, z, type); }
        @Override public BlockData getBlockData() { return new Data(getType()); }
        @Override public Block getRelative(int dx, int dy, int dz) { return new FlatBlock(world, x + dx, y + dy, z + dz); }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
    }

    /** The registries, found by RegistryAccess as a Java service; biomes are the only one. */
    public static final class Registries implements RegistryAccess {

        /**
         * Only these biomes are known, so get gives null for any other biome key, such as a
         * forest, which Paper's registry would find.
         */
        private static final List<Biome> BIOMES = List.of(Biome.PLAINS, Biome.DESERT, Biome.OCEAN, Biome.DEEP_OCEAN,
                Biome.WARM_OCEAN, Biome.LUKEWARM_OCEAN, Biome.DEEP_LUKEWARM_OCEAN, Biome.COLD_OCEAN,
                Biome.DEEP_COLD_OCEAN, Biome.FROZEN_OCEAN, Biome.DEEP_FROZEN_OCEAN);

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
            // Any key but BIOME throws, unlike Paper, which has a registry for each of its keys.
            if (key != RegistryKey.BIOME) throw new IllegalArgumentException("No registry " + key);
            return (Registry<T>) new Registry<Biome>() {
                @Override
                public Biome get(NamespacedKey name) {
                    return BIOMES.stream().filter(biome -> biome.getKey().equals(name)).findFirst().orElse(null);
                }

                @Override
                public Iterator<Biome> iterator() {
                    return BIOMES.iterator();
                }
            };
        }
    }
}
