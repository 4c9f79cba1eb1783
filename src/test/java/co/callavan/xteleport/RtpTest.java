/*
 * Runs /rtp, its /wild alias and /xtp rtpcheck in a test server, checking where players land,
 * which worlds are allowed and both cooldowns.
 */
package co.callavan.xteleport;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /rtp and the admin's check of it. */
class RtpTest extends InServer {

    private Location at(String name) {
        return Bukkit.getPlayerExact(name).getLocation();
    }

    @Test
    void rtpLandsInsideTheWorldsRingOnceACooldown() throws Exception {
        start(QUIET);
        run("join alice", "alice: /rtp");
        saw("alice", "Looking for a safe spot...", "Teleported to");
        Location spot = at("alice");
        // The distance is measured from the middle of block 0,0, and the landing must be 299 to
        // 5001 blocks out, standing at y 65.
        double out = Math.hypot(spot.getX() - 0.5, spot.getZ() - 0.5);
        assertTrue(out >= 299 && out <= 5001 && spot.getY() == 65, spot + " is " + out + " out");
        // A second /rtp right away is refused by the cooldown.
        run("alice: /rtp");
        saw("alice", "You can do that again in ");
        // An unknown world is refused by name, and /wild does what /rtp does.
        run("join bob", "bob: /rtp nowhere", "bob: /wild world_nether");
        saw("bob", "/rtp can't send you to nowhere.", "Teleported to");
        assertEquals("world_nether", at("bob").getWorld().getName());
        assertTrue(at("bob").getY() < 127);
        run("join carol", "carol: /rtp world_the_end");
        Location end = at("carol");
        // In the end the landing must be at least 1000 blocks from the centre, so off the main
        // island.
        assertTrue(Math.hypot(end.getX(), end.getZ()) >= 1000, end + " is on the main island");
    }

    @Test
    void aWorldNotListedOrTurnedOffIsRefusedAndTheSearchHasItsOwnCooldown() throws Exception {
        // Listing worlds limits /rtp to them: world is turned off and world_nether, listed with no
        // settings, is allowed, while the command cooldown is zero.
        start(QUIET + "rtp: {worlds: {world: {enabled: false}, world_nether: {}}}\ncommands: {rtp: {cooldown: 0}}\n");
        run("join alice", "alice: /rtp", "alice: /rtp world_nether", "alice: /rtp world_nether");
        // With the command cooldown at zero, the second nether /rtp is still refused, so the
        // search has a cooldown of its own.
        saw("alice", "/rtp can't send you to world.", "Teleported to", "You can do that again in ");
    }

    @Test
    void rtpcheckReportsItsSearches() throws Exception {
        start(QUIET);
        // Three nether searches, a count above 20, a world /rtp doesn't know and a missing world,
        // each answered on the console.
        run("console: /xtp rtpcheck world_nether 3", "console: /xtp rtpcheck world 99", "console: /xtp rtpcheck mars",
                "console: /xteleport rtpcheck");
        saw("console", "Found a safe spot in 3 of 3 searches in world_nether", "99 isn't a number from 1 to 20.",
                "/rtp can't send anyone to mars.", "Use /xteleport rtpcheck <world> [searches].");
    }
}
