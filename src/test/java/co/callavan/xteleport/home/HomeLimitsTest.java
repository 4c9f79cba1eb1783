/*
 * Checks how a player's home limit is worked out from permissions and how HomeLimits caches it.
 * Each test starts a StandInServer with its output discarded, joins alice, and stops the server
 * afterwards. workOut grants permissions through the server's perm command and then asks
 * HomeLimits.workOut, and cachedIsReusedWhileFresh drives a HomeLimits through a clock it
 * controls.
 */
package co.callavan.xteleport.home;

import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.config.XTConfig;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HomeLimitsTest {

    StandInServer server;
    Player alice;

    @BeforeEach
    void join(@TempDir Path folder) {
        server = StandInServer.start(folder, new PrintStream(OutputStream.nullOutputStream()));
        server.run("join alice");
        alice = Bukkit.getPlayerExact("alice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Permissions stay on alice for the rest of the test, so each call also sees every earlier
     * grant.
     */
    int workOut(XTConfig.Homes homes, String... perms) {
        for (String perm : perms) {
            server.run("perm alice " + perm);
        }
        return HomeLimits.workOut(alice, homes);
    }

    @Test
    void theHighestLimitHeldWins() {
        XTConfig.Homes defaults = XTConfig.DEFAULTS.homes();
        XTConfig.Homes homes = new XTConfig.Homes(3, Map.of("vip", new Settings.HomeLimit("", 5),
                "staff", new Settings.HomeLimit("my.staff", 8)), "home", true, "bed", 10);
        assertEquals(3, workOut(defaults));
        assertEquals(5, workOut(defaults, "group.vip"), "a blank permission is group.<name>");
        // The group.vip granted earlier still gives 5 under this config, which beats homes.4.
        assertEquals(5, workOut(homes, "xteleport.homes.4"));
        assertEquals(8, workOut(homes, "my.staff true"));
        // The answer is 12 because 1234567, +50 and 9x don't count, and 99 is granted as false.
        assertEquals(12, workOut(homes, "xteleport.homes.12", "xteleport.homes.1234567", "xteleport.homes.+50",
                "xteleport.homes.9x", "xteleport.homes.99 false"));
        assertEquals(Integer.MAX_VALUE, workOut(homes, "xteleport.homes.unlimited"));
    }

    @Test
    void cachedIsReusedWhileFresh() {
        // A one-element array lets the lambda read a time the test moves by hand.
        long[] now = {1000};
        HomeLimits limits = new HomeLimits(() -> now[0]);
        XTConfig.Homes homes = XTConfig.DEFAULTS.homes();
        assertEquals(3, limits.cached(alice, homes));
        server.run("perm alice group.vip");
        // One millisecond short of FRESH_MILLIS the cached 3 is still returned, although vip now
        // gives 5; at exactly FRESH_MILLIS it is worked out again.
        now[0] = 1000 + HomeLimits.FRESH_MILLIS - 1;
        assertEquals(3, limits.cached(alice, homes));
        now[0]++;
        assertEquals(5, limits.cached(alice, homes));
    }
}
