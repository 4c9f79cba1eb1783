/*
 * Checks the plugin as a whole in a test server: what a first start writes and registers, what a
 * reload changes, tab completion, placeholder values, the public API, the update check and bStats.
 * Results are read from the server log through logged, from the lines players and the console saw,
 * and from files in the temporary folder.
 */
package co.callavan.xteleport;

import co.callavan.xteleport.api.RtpSettings;
import co.callavan.xteleport.api.XTeleportApi;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin's start, reload, completion, placeholders, API, update check and metrics. */
class PluginTest extends InServer {

    /**
     * True when any line logged so far contains the text; unlike saw, it clears nothing.
     */
    private boolean logged(String text) {
        return server.log().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void startWritesTheConfigAndRegistersEverything() throws Exception {
        // null writes no config.yml, so the plugin has to create its own, whose header and a
        // commented option are then read back.
        start(null);
        String config = Files.readString(folder.resolve("plugins/xTeleport/config.yml"));
        assertTrue(config.startsWith("# xTeleport: every teleport your server needs."), config);
        assertTrue(config.contains("  # Seconds to stand still before teleporting.") && config.contains("center-on-spawn: true"));
        // With no storage settings the plugin keeps its places in SQLite and logs how many warps
        // it loaded.
        assertTrue(logged("Loaded 0 warps from SQLite"), server.log().toString());
        assertNotNull(Bukkit.getServer().getCommandMap().getCommand("sethome"));
        // Every player may use /home by default, while reaching other players' homes is left to
        // ops.
        assertEquals(PermissionDefault.TRUE, Bukkit.getPluginManager().getPermission("xteleport.command.home").getDefault());
        assertEquals(PermissionDefault.OP, Bukkit.getPluginManager().getPermission("xteleport.homes.others").getDefault());
        assertNotNull(XTeleportApi.get());
        // bStats ran with the plugin: it fills its own config in.
        assertTrue(Files.readString(folder.resolve("plugins/bStats/config.yml")).contains("serverUuid"));
    }

    @Test
    void reloadAppliesCommandsAliasesMessagesAndTheTheme() throws Exception {
        start(QUIET);
        // Before the reload: a plain player is refused /xtp reload, the bare /xteleport gives its
        // usage, and the console is refused /sethome as it isn't a player.
        run("join alice", "alice: /tptoggle", "alice: /xtp reload", "console: /xteleport", "console: /sethome");
        saw("alice", "You won't get teleport requests now.", "You don't have permission");
        saw("console", "Use /xteleport <import|rtpcheck|reload>.", "Only players can do that.");
        // The new config turns tptoggle off, gives home the alias h, rewrites the set message and
        // gives the theme a prefix and a highlight.
        Files.writeString(folder.resolve("plugins/xTeleport/config.yml"), QUIET
                + "commands: {tptoggle: {enabled: false}, home: {aliases: [h]}}\n"
                + "messages: {homes: {set: '<prefix>Saved <home>!'}}\ntheme: {prefix: '[XT] ', highlight: '<rainbow>'}\n");
        // After the reload /tptoggle is unknown, the new message shows with the new prefix, and /h
        // teleports just as /home does.
        run("console: /xtp reload", "alice: /tptoggle", "alice: /sethome base", "alice: /h");
        saw("console", "Reloaded xTeleport.");
        saw("alice", "Unknown command", "[XT] Saved base!", "Welcome to base.");
        // The log must name theme.highlight once the rainbow highlight has been loaded.
        assertTrue(logged("theme.highlight"), server.log().toString());
    }

    @Test
    void everyCommandCompletes() throws Exception {
        start(QUIET);
        // Each tab line asks for completion of a half-typed command and shows the answer to that
        // player as a line.
        run("join alice", "join bob op", "alice: /sethome base", "bob: /sethome camp", "bob: /setwarp shop",
                "tab alice /home ", "tab alice /delhome ", "tab bob /home alice:", "tab alice /home alice:",
                "tab alice /warp s", "tab alice /tpa b", "tab alice /rtp ", "tab bob /xtp ", "tab bob /xtp import e",
                "tab alice /xtp ");
        // alice's completions offer her home base with the bed, the warp shop, the player bob and
        // the three worlds for /rtp.
        saw("alice", "base, bed", "[tab] base", "[tab] shop", "[tab] bob", "[tab] world, world_nether, world_the_end");
        // Only bob, an op, completes another player's homes as owner:name, the /xtp subcommands
        // and the import source.
        saw("bob", "alice:base", "import, rtpcheck, reload", "essentials");
    }

    @Test
    void joinFetchesHomesQuitLetsGoAndPlaceholdersShowThem() throws Exception {
        // A 90 second /rtp cooldown gives the cooldown placeholder something to show.
        start(QUIET + "commands: {rtp: {cooldown: 90}}\n");
        // alice sets one home, uses /rtp and gets one request from bob, and an op sets one warp,
        // so each count comes to one.
        run("join alice", "join bob", "alice: /sethome a", "alice: /rtp", "bob: /tpa alice", "join staff op",
                "staff: /setwarp shop", "papi alice %xteleport_warps% %xteleport_homes% %xteleport_homes_limit% "
                        + "%xteleport_requests% %xteleport_cooldown_rtp%");
        // Warps, homes, the limit, requests, and the cooldown's seconds left (rounded up).
        assertTrue(server.player("alice").stream().anyMatch(line -> line.matches("\\[papi] 1 1 3 1 (89|90)")),
                server.player("alice").toString());
        var alice = Bukkit.getPlayerExact("alice").getUniqueId();
        // Quitting drops the player's cached homes and pending requests, and joining again loads
        // the homes back into the cache.
        run("quit alice");
        assertTrue(plugin().homes().cached(alice).isEmpty() && plugin().requests().pending(alice, 60_000).isEmpty());
        run("join alice");
        assertTrue(plugin().homes().cached(alice).isPresent());
    }

    @Test
    void theApiServesAnotherPlugin() throws Exception {
        start(QUIET);
        run("join alice");
        var api = XTeleportApi.get();
        var alice = Bukkit.getPlayerExact("alice");
        var id = alice.getUniqueId();
        var world = Bukkit.getWorld("world");
        // Every future from the API is waited on with a time limit, so a hang fails the test
        // instead of blocking it.
        assertTrue(api.setHome(id, "base", new Location(world, 5, 65, 5)).get(5, TimeUnit.SECONDS));
        assertEquals("base", api.cachedHomes(id).orElseThrow().getFirst().name());
        assertEquals(1, api.homes(id).get(5, TimeUnit.SECONDS).size());
        // A player with no home permissions gets the default limit of three.
        assertEquals(3, api.homeLimit(alice));
        assertTrue(api.deleteHome(id, "base").get(5, TimeUnit.SECONDS));
        assertTrue(api.setWarp("shop", new Location(world, 8, 65, 8)).get(5, TimeUnit.SECONDS));
        // Warps are looked up whatever the case of the name, so shop is found as SHOP.
        assertEquals(8, api.warp("SHOP").orElseThrow().x());
        assertEquals(1, api.warps().size());
        assertTrue(api.deleteWarp("shop").get(5, TimeUnit.SECONDS));
        assertEquals(world, api.spawn().orElseThrow().getWorld());
        // A cooldown name that was never used reads as zero.
        assertTrue(api.cooldown(id, "none").isZero());
        // The search gets a longer wait than the other calls, and the check asks only that a spot
        // was found within 61 blocks of x 0, z 0.
        var spot = api.findSafeLocation(world, new RtpSettings(0, 0, 50, 60, 5, false)).get(10, TimeUnit.SECONDS);
        assertTrue(spot.isPresent() && Math.hypot(spot.get().getX(), spot.get().getZ()) <= 61);
    }

    @Test
    void theApiKeepsAnOnlinePlayersHomeLimit() throws Exception {
        start(QUIET);
        // Three homes fill the default limit.
        run("join alice", "alice: /sethome a", "alice: /sethome b", "alice: /sethome c");
        var api = XTeleportApi.get();
        var id = Bukkit.getPlayerExact("alice").getUniqueId();
        var spot = new Location(Bukkit.getWorld("world"), 5, 65, 5);
        // At the limit of 3 a new name is refused; moving one of the three (any case) is not counted.
        assertFalse(api.setHome(id, "d", spot).get(5, TimeUnit.SECONDS));
        assertTrue(api.setHome(id, "A", spot).get(5, TimeUnit.SECONDS));
        // The count staying at three shows that A took the place of a rather than adding a home.
        assertEquals(3, api.homes(id).get(5, TimeUnit.SECONDS).size());
    }

    @Test
    void anUpdateIsLoggedWhenOut() throws Exception {
        // A local HTTP server on a free port, chosen by asking for port 0, answers /version with a
        // newer version number.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/version", exchange -> {
            byte[] body = "99.0.1".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            // The config points the update checker at it and, unlike QUIET, leaves the check
            // turned on.
            start("update-checker: {url: 'http://127.0.0.1:" + web.getAddress().getPort() + "/version'}\n");
            // The check runs in the background, so the log is polled every 100 ms, up to 50 times
            // or five seconds, before the final assert.
            for (int i = 0; i < 50 && !logged("A new version is out: 99.0.1"); i++) {
                Thread.sleep(100);
            }
            // The full line names the running version alongside the new one.
            assertTrue(logged("A new version is out: 99.0.1 (this is 1.0.0)."), server.log().toString());
        } finally {
            // Stopped in finally, so a failed assert doesn't leave the port in use.
            web.stop(0);
        }
    }
}
