/*
 * Checks the import of homes, warps and the spawn from a folder holding userdata, warps and
 * spawn.yml. cleanName turns a name into an allowed one or gives null. read walks the folder,
 * resolves world UUIDs through the function it is given, and adds a problem message for each entry
 * it skips. point and indent build the YAML for one location and nest it under a key.
 */
package co.callavan.xteleport.imports;

import co.callavan.xteleport.api.Warp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EssentialsImportTest {

    static final UUID WORLD = UUID.randomUUID();

    @Test
    void cleanName() {
        // Each disallowed character becomes an underscore, so the space and ! give Spawn_Point_.
        assertEquals("Spawn_Point_", EssentialsImport.cleanName("Spawn Point!"));
        // A name with no allowed characters at all gives null rather than underscores.
        assertNull(EssentialsImport.cleanName("!!!"));
        // Longer names are cut to 32 characters.
        assertEquals("a".repeat(32), EssentialsImport.cleanName("a".repeat(40)));
    }

    static String point(UUID world, int x) {
        return "world: " + world + "\nx: " + x + "\ny: 65\nz: -4\nyaw: 90\n";
    }

    static String indent(String yaml, String by) {
        // Prefixes every line and ends each with a newline, so the block nests under the key above
        // it.
        return yaml.lines().map(line -> by + line + "\n").reduce("", String::concat);
    }

    @Test
    void readSkipsWhatItCantPlace(@TempDir Path folder) throws IOException {
        UUID alice = UUID.randomUUID();
        Files.createDirectories(folder.resolve("userdata"));
        Files.createDirectories(folder.resolve("warps"));
        // A!b cleans to A_b, which clashes with a_b ignoring case, and lost points at a world the
        // resolver doesn't know.
        Files.writeString(folder.resolve("userdata/" + alice + ".yml"), "homes:\n"
                + "  a b:\n" + indent(point(WORLD, 1), "    ")
                + "  A!b:\n" + indent(point(WORLD, 2), "    ")
                + "  lost:\n" + indent(point(UUID.randomUUID(), 3), "    "));
        // broken.yml isn't valid YAML. market and zz name their warps Hub and hub, so zz, read
        // second, clashes.
        Files.writeString(folder.resolve("warps/broken.yml"), "name: [unclosed\n");
        Files.writeString(folder.resolve("warps/market.yml"), "name: Hub\n" + point(WORLD, 4));
        Files.writeString(folder.resolve("warps/zz.yml"), "name: hub\n" + point(WORLD, 5));
        Files.writeString(folder.resolve("spawn.yml"), "spawns:\n  default:\n" + indent(point(WORLD, 10), "    "));

        // Only WORLD resolves to a world name; any other UUID gives null.
        EssentialsImport.Found found = EssentialsImport.read(folder, id -> id.equals(WORLD) ? "world" : null);

        assertEquals(List.of("a_b"), found.homes().stream().map(home -> home.name()).toList());
        assertEquals(alice, found.homes().getFirst().owner());
        assertEquals(1, found.players());
        assertEquals(List.of(new Warp("Hub", "world", 4, 65, -4, 90, 0)), found.warps());
        // The spawn comes back as a Warp with an empty name.
        assertEquals(new Warp("", "world", 10, 65, -4, 90, 0), found.spawn());
        List<String> problems = found.problems();
        // Problems are listed in this order: the two home problems, then broken.yml, then zz.yml.
        assertEquals(4, problems.size(), problems.toString());
        assertTrue(problems.get(0).contains("its name is another of the player's homes'"), problems.get(0));
        assertTrue(problems.get(1).contains("\"lost\"") && problems.get(1).contains("its world"), problems.get(1));
        assertTrue(problems.get(2).startsWith("Couldn't read broken.yml"), problems.get(2));
        assertTrue(problems.get(3).contains("zz.yml") && problems.get(3).contains("another warp's"), problems.get(3));
    }
}
