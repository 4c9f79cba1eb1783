/*
 * Checks the store of teleport requests kept per target, with a clock read from the field now and
 * a time-to-live passed to each call. add refuses a second live request from the same sender, and
 * pending and asked leave out expired ones. take gives the newest or a named sender's request and
 * removes it, and cancel withdraws a sender's requests from one target or from all.
 */
package co.callavan.xteleport.tpa;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestsTest {

    /**
     * Milliseconds, matching the clock values below.
     */
    static final long TTL = 3000;
    long now = 10_000;
    final Requests requests = new Requests(() -> now);
    final UUID to = UUID.randomUUID(), alice = UUID.randomUUID(), bob = UUID.randomUUID();

    /**
     * Requests.Request holds the sender, a name, a flag and the time sent; the flag is false in
     * every case here.
     */
    Requests.Request from(UUID who, long at) {
        return new Requests.Request(who, who == alice ? "alice" : "bob", false, at);
    }

    @Test
    void expiresAtTheCutoff() {
        // Sent at 7000 with a TTL of 3000, so at 10000 it is exactly at its cutoff and still
        // pending.
        assertTrue(requests.add(to, from(alice, 7000), TTL));
        assertEquals(1, requests.pending(to, TTL).size());
        now = 10_001;
        // One millisecond past the cutoff it is gone from pending and from asked.
        assertEquals(List.of(), requests.pending(to, TTL));
        assertFalse(requests.asked(to, alice, TTL));
    }

    @Test
    void oneFreshRequestPerSender() {
        assertTrue(requests.add(to, from(alice, now), TTL));
        assertFalse(requests.add(to, from(alice, now), TTL));
        // Once the first request has expired, the same sender may add again.
        now += TTL + 1;
        assertTrue(requests.add(to, from(alice, now), TTL));
    }

    @Test
    void takeGivesTheNewestOrTheNamedOne() {
        requests.add(to, from(alice, 9000), TTL);
        requests.add(to, from(bob, 9500), TTL);
        // With no name given, take returns the newest request: bob's at 9500 over alice's at 9000.
        assertEquals(bob, requests.take(to, null, TTL).orElseThrow().from());
        // Bob can add again because take removed his previous request.
        requests.add(to, from(bob, 9600), TTL);
        assertEquals(alice, requests.take(to, alice, TTL).orElseThrow().from());
        assertEquals(Optional.empty(), requests.take(to, alice, TTL));
        // The comparison relies on value equality of Request, and bob's request at 9600 is the
        // only one left.
        assertEquals(List.of(from(bob, 9600)), requests.pending(to, TTL));
    }

    @Test
    void cancelToOneOrAll() {
        UUID other = UUID.randomUUID();
        requests.add(to, from(alice, now), TTL);
        requests.add(other, from(alice, now), TTL);
        requests.add(other, from(bob, now), TTL);
        // cancel returns the targets it removed a request from; with a target given, only that
        // one.
        assertEquals(List.of(to), requests.cancel(alice, to, TTL));
        assertTrue(requests.asked(other, alice, TTL));
        // A null target withdraws from every target still holding alice's request, which is only
        // other by now.
        assertEquals(List.of(other), requests.cancel(alice, null, TTL));
        assertEquals(List.of(from(bob, now)), requests.pending(other, TTL));
    }
}
