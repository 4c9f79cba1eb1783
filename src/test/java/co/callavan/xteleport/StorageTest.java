/*
 * Checks that homes, warps and the spawn outlive a restart in SQLite and, when a MySQL server is
 * named, in MySQL. It then writes EssentialsX YAML files into the test folder and checks that the
 * import first only reports counts, then copies just the homes and warps not already stored. It
 * also checks that storage which can't be opened is logged and answered.
 */
package co.callavan.xteleport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Homes, warps and the spawn kept in SQLite or MySQL, and the EssentialsX import into them. */
class StorageTest extends InServer {

    /**
     * A system property of that name comes before the environment variable, and the result is null
     * when neither is set.
     */
    private static String env(String name) {
        return System.getProperty(name, System.getenv(name));
    }

    /**
     * Creates the folders under plugins/Essentials as needed, so the import finds the file there.
     */
    private void essentials(String file, String yaml) throws Exception {
        Path path = folder.resolve("plugins/Essentials").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, yaml);
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void placesOutliveARestartAndTheImportSkipsWhatExists(String type) throws Exception {
        // Empty for SQLite, which is what the plugin uses with no storage settings.
        String storage = "";
        if (type.equals("mysql")) {
            // Without XT_MYSQL_HOST the MySQL run is skipped, not failed.
            assumeTrue(env("XT_MYSQL_HOST") != null, "no MySQL server named");
            // A table prefix made from nanoTime gives each run fresh tables, so rows left in the
            // database by earlier runs don't count.
            storage = "storage: {type: mysql, host: " + env("XT_MYSQL_HOST") + ", port: " + env("XT_MYSQL_PORT")
                    + ", database: " + env("XT_MYSQL_DATABASE") + ", username: " + env("XT_MYSQL_USER")
                    + ", password: " + env("XT_MYSQL_PASSWORD") + ", table-prefix: t" + System.nanoTime() + "_}\n";
        }
        start(QUIET + storage);
        run("join op op", "move op 10 65 10", "op: /sethome base", "op: /setwarp shop", "op: /setspawn", "move op 0 65 0");
        // The restart keeps the folder, so everything must be read back from storage, and the log
        // counts one warp and the spawn.
        restart();
        assertTrue(server.log().stream().anyMatch(line -> line.contains("Loaded 1 warp and the spawn from "
                + (type.equals("mysql") ? "MySQL" : "SQLite"))), server.log().toString());
        run("join op op", "op: /home base", "op: /warp shop");
        saw("op", "Welcome to base.", "Welcome to shop.");

        // The name-based UUID of OfflinePlayer:op is the op's offline id and names the op's
        // EssentialsX userdata file.
        UUID op = UUID.nameUUIDFromBytes("OfflinePlayer:op".getBytes(UTF_8));
        String place = "{world-name: world, x: 1.5, y: 65, z: 1.5, yaw: 0, pitch: 0}";
        // Two homes, base already stored and cabin new; of the warps, shop already exists and
        // market is new.
        essentials("userdata/" + op + ".yml", "homes: {base: " + place + ", cabin: " + place + "}\n");
        essentials("warps/shop.yml", "name: shop\nworld-name: world\nx: 1\ny: 65\nz: 1\n");
        essentials("warps/market.yml", "world-name: world\nx: 2\ny: 65\nz: 2\n");
        essentials("spawn.yml", "spawns: {default: " + place + "}\n");
        // A bare import only reports what it found, so cabin is not a home yet.
        run("console: /xteleport import essentials", "op: /home cabin");
        saw("console", "EssentialsX has 2 homes of 1 players, 2 warps and a spawn.", "Nothing was changed.");
        saw("op", "You have no home called cabin");
        // With confirm it imports, skipping base and shop as already here and adding cabin and
        // market.
        run("console: /xtp import essentials confirm", "op: /home cabin", "op: /warp market");
        saw("console", "Imported 1 homes, 1 warps. Skipped 2 already here.");
        saw("op", "Welcome to cabin.", "Welcome to market.");
    }

    @Test
    void aDatabaseThatWontOpenIsLoggedAndAnswered() throws Exception {
        // No MySQL answers on port 1 of the local host, so opening storage fails.
        start(QUIET + "storage: {type: mysql, host: 127.0.0.1, port: 1}\n");
        run("join alice", "alice: /sethome");
        // Commands that need storage answer with this notice, and the log says homes and warps
        // can't be kept.
        saw("alice", "Teleports aren't available right now.");
        assertTrue(server.log().stream().anyMatch(line -> line.contains("can't keep homes or warps")), server.log().toString());
    }
}
