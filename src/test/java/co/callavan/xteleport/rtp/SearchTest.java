package co.callavan.xteleport.rtp;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchTest {

    @Test
    void pickStaysInTheRing() {
        // A fixed seed makes the 5000 rolls the same on every run, so a failure can be reproduced.
        Random random = new Random(7);
        double nearest = Double.MAX_VALUE, farthest = 0;
        for (int i = 0; i < 5000; i++) {
            // Ring from radius 100 to 200 around the centre (50, -30), which is why the distance
            // below subtracts 50 from x and adds 30 to z.
            int[] xz = Search.pick(100, 200, 50, -30, random);
            // The block's centre is within 0.71 of the rolled point.
            double r = Math.hypot(xz[0] + 0.5 - 50, xz[1] + 0.5 + 30);
            // The limits are widened by one on each side to cover that 0.71, which is √(0.5² +
            // 0.5²), between the rolled point and its block centre.
            assertTrue(r > 99 && r < 201, "radius " + r);
            nearest = Math.min(nearest, r);
            farthest = Math.max(farthest, r);
        }
        // Both ends of the ring must be reached, which catches a pick that squeezes its rolls
        // toward the middle.
        assertTrue(nearest < 105 && farthest > 195, nearest + " to " + farthest);
    }

    @Test
    void boundsAndFindKeepClearOfTheBorder(@TempDir Path folder) throws Exception {
        // Bounds are inclusive on both ends, so the corner (34, -34) is inside and x 35 is not.
        Search.Bounds bounds = new Search.Bounds(-34, 34, -34, 34);
        assertTrue(bounds.contains(34, -34));
        assertFalse(bounds.contains(35, 0));
        // From (10, 0) the farthest corner is (-34, ±34): dx 44, dz 34, about 55.6 out.
        assertEquals(Math.hypot(44, 34), bounds.furthest(10, 0), 1e-9);

        // Server output goes to a null stream to keep the run quiet.
        StandInServer server = StandInServer.start(folder, new PrintStream(OutputStream.nullOutputStream()));
        try {
            World world = server.world("world");
            // A border 100 wide leaves ±34 once the margin of 16 is kept clear.
            world.getWorldBorder().setSize(100);
            // Chunks are loaded through World::getChunkAtAsync, so find returns a future rather
            // than a location.
            Search search = new Search(Bukkit.getPluginManager().getPlugin("PlaceholderAPI"), World::getChunkAtAsync);
            Search.Area area = new Search.Area(0, 0, 0, 1000, 3, false, true, Set.of());
            for (int i = 0; i < 30; i++) {
                // The 5 second timeout makes a future that never completes fail the case instead
                // of hanging it.
                Location at = search.find(world, area).get(5, TimeUnit.SECONDS).location();
                // 35 rather than 34 because the location is a block centre, and block 34 gives
                // 34.5.
                assertTrue(Math.abs(at.getX()) <= 35 && Math.abs(at.getZ()) <= 35, at.toString());
            }
            // The farthest corner is about 48 out, so a minimum radius of 60 can't be met.
            Search.Area far = new Search.Area(0, 0, 60, 1000, 3, false, true, Set.of());
            // A ring that can't be reached completes the future with null, not with an exception.
            assertNull(search.find(world, far).get(5, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    void safeSpotOverTheGroundUnderTheRoofAndNotInBlockedBiomes(@TempDir Path folder) {
        StandInServer server = StandInServer.start(folder, new PrintStream(OutputStream.nullOutputStream()));
        try {
            World world = server.world("world");
            // (100, -7) comes back as the block centre (100.5, -6.5), at y 65 on the grass at 64.
            Location top = Search.safeSpot(world, 100, -7, Set.of());
            assertEquals(100.5, top.getX());
            assertEquals(65, top.getY());
            assertEquals(-6.5, top.getZ());
            world.getBlockAt(7, 64, 7).setType(Material.LAVA);
            // The top block of column (7, 7) is now lava, and no other ground in that column is
            // taken.
            assertNull(Search.safeSpot(world, 7, 7, Set.of()), "lava is no ground");

            Location nether = Search.safeSpot(server.world("world_nether"), 5, 5, Set.of());
            assertEquals(65, nether.getY(), "the floor under the roof at 127");

            server.world("world").setBiome(Biome.OCEAN);
            assertNull(Search.safeSpot(world, 100, -7, Set.of(Biome.OCEAN)));
        } finally {
            server.stop();
        }
    }

    @Test
    void beginAndEnd() {
        // Null plugin and chunk loader are enough here, because begin and end only keep the
        // bookkeeping.
        Search search = new Search(null, null);
        UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();
        // The second argument is the limit on searches running at once; with 1, bob is turned away
        // while alice's search runs.
        assertEquals(Search.Start.STARTED, search.begin(alice, 1));
        assertEquals(Search.Start.ALREADY, search.begin(alice, 1));
        assertEquals(Search.Start.BUSY, search.begin(bob, 1));
        assertFalse(search.searching(bob), "BUSY undoes the mark");
        assertEquals(1, search.running());
        search.end(alice);
        assertFalse(search.searching(alice));
        // end frees alice's slot, so the same call that was BUSY now starts.
        assertEquals(Search.Start.STARTED, search.begin(bob, 1));
    }
}
