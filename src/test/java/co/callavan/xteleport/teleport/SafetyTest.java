package co.callavan.xteleport.teleport;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.FlatWorld;
import stubs.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Safety.arrival on the flat overworld: grass at y 64, so y 65 stands on it. */
class SafetyTest {

    StandInServer server;
    FlatWorld world;

    @BeforeEach
    void start(@TempDir Path folder) {
        // A new server for each case, so block edits in one case never reach another.
        server = StandInServer.start(folder, new PrintStream(OutputStream.nullOutputStream()));
        world = server.world("world");
    }

    @AfterEach
    void stop() {
        // Stopping clears Bukkit's server, which the next case's start needs, since
        // Bukkit.setServer refuses a second server while one is set.
        server.stop();
    }

    boolean safe(double x, double y, double z) {
        // 3 is the longest fall allowed, as the fall cases below work out.
        return Safety.arrival(new Location(world, x, y, z), 3);
    }

    void set(int x, int y, int z, Material type) {
        world.getBlockAt(x, y, z).setType(type);
    }

    @Test
    void groundHazardsAndWalls() {
        // Baseline: untouched grass under the feet and air at 65 and 66.
        assertTrue(safe(0.5, 65, 0.5));
        set(10, 64, 10, Material.LAVA);
        assertFalse(safe(10.5, 65, 10.5), "lava under the feet");
        set(20, 65, 20, Material.STONE);
        assertFalse(safe(20.5, 65, 20.5), "feet inside a block");
        set(30, 66, 30, Material.STONE);
        assertFalse(safe(30.5, 65, 30.5), "head inside a block");
    }

    @Test
    void voidFallsAndWater() {
        // Clearing y -64 to 64 leaves nothing under column (40, 40) to land on.
        for (int y = -64; y <= 64; y++) {
            set(40, y, 40, Material.AIR);
        }
        assertFalse(safe(40.5, 65, 40.5), "a column open to the void");
        assertFalse(safe(0.5, -64, 0.5), "at the minimum height");
        // maxFall 3: from 68 the scan starts at 67, three blocks above the grass; from 69, four.
        assertTrue(safe(0.5, 68, 0.5));
        assertFalse(safe(0.5, 69, 0.5));
        set(50, 64, 50, Material.WATER);
        // Water at 64 is taken as a landing even from 200, far past the fall allowance.
        assertTrue(safe(50.5, 200, 50.5), "water breaks any fall");
    }

    @Test
    void outsideTheBorder() {
        // A border 100 wide centred on the origin ends at x 50, so 40.5 is inside and 60.5 is
        // outside.
        world.getWorldBorder().setSize(100);
        assertTrue(safe(40.5, 65, 0.5));
        assertFalse(safe(60.5, 65, 0.5));
    }
}
