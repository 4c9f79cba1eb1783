/*
 * Drives Cooldowns with a clock read from the field now, which each case moves by hand. start
 * records a length in seconds for a player and key, remaining reports what is left as a Duration
 * and never goes below zero, and prune removes spent entries and players left with none.
 */
package co.callavan.xteleport.teleport;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CooldownsTest {

    long now = 1000;
    /**
     * The lambda reads the field on every call, so each later assignment to now is seen without
     * rebuilding Cooldowns.
     */
    final Cooldowns cooldowns = new Cooldowns(() -> now);
    final UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();

    @Test
    void countsDownToZero() {
        cooldowns.start(alice, "home", 5);
        assertEquals(Duration.ofSeconds(5), cooldowns.remaining(alice, "home"));
        // Started at 1000 with 5 seconds, the cooldown ends at 6000, so at 5999 one millisecond is
        // left.
        now = 5999;
        assertEquals(Duration.ofMillis(1), cooldowns.remaining(alice, "home"));
        now = 6000;
        // At the exact end it is zero, not negative.
        assertEquals(Duration.ZERO, cooldowns.remaining(alice, "home"));
        assertEquals(Duration.ZERO, cooldowns.remaining(alice, "warp"));
    }

    @Test
    void noLengthOrNoKeyStartsNothing() {
        cooldowns.start(alice, "rtp", 0);
        cooldowns.start(alice, "", 5);
        assertEquals(Duration.ZERO, cooldowns.remaining(alice, "rtp"));
        assertEquals(Duration.ZERO, cooldowns.remaining(alice, ""));
        // players() at 0 shows that neither call stored an entry.
        assertEquals(0, cooldowns.players());
    }

    @Test
    void pruneDropsExpiredEntriesAndEmptyPlayers() {
        cooldowns.start(alice, "home", 5);
        cooldowns.start(bob, "home", 5);
        cooldowns.start(bob, "rtp", 30);
        now = 6000;
        cooldowns.prune();
        // At 6000 alice's only cooldown has ended, so she is dropped; bob stays for rtp, which
        // ends at 1000 + 30000 = 31000, 25 seconds on.
        assertEquals(1, cooldowns.players());
        assertEquals(Duration.ofSeconds(25), cooldowns.remaining(bob, "rtp"));
        now = 31_000;
        cooldowns.prune();
        assertEquals(0, cooldowns.players());
    }
}
