/*
 * Checks teleport requests between players by scripting each player's commands on a running server
 * and matching the messages each one sees. The tests cover when a request is refused: asking
 * yourself, asking twice, a receiver who toggled requests off, a cancelled TpaRequestEvent and an
 * offline target. They also cover how accept picks a request and charges the requester, and how
 * requests are taken back, run out, and how the toggle survives a restart. The x helper reads a
 * player's block X to confirm where a teleport landed.
 */
package co.callavan.xteleport;

import co.callavan.xteleport.api.event.TpaRequestEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Teleport requests between players. */
class TpaTest extends InServer {

    private int x(String name) {
        return Bukkit.getPlayerExact(name).getLocation().getBlockX();
    }

    @Test
    void requestsAreRefusedForSelfTwiceAndWhenToggledOff() throws Exception {
        start(QUIET);
        // The second /tpa bob repeats a request that is still pending.
        run("join alice", "join bob", "alice: /tpa alice", "alice: /tpa bob", "alice: /tpa bob");
        saw("alice", "You can't ask yourself.", "Asked bob if you can teleport to them. It lasts 60s.",
                "You already asked bob.");
        saw("bob", "alice wants to teleport to you. [Accept] [Deny] (click: /tpaccept alice) (click: /tpdeny alice)");
        // bob's toggle blocks requests sent to bob, but bob can still send a /tpahere.
        run("bob: /tptoggle", "bob: /tpahere alice", "alice: /tpahere bob");
        saw("bob", "You won't get teleport requests now.", "Asked alice to teleport to you.");
        saw("alice", "bob isn't taking teleport requests.");
        // With the bypass permission alice can ask bob despite the toggle; /tpacancel first
        // withdraws the still-pending /tpa bob.
        run("perm alice xteleport.tptoggle.bypass", "alice: /tpacancel", "alice: /tpahere bob");
        saw("alice", "Asked bob to teleport to you.");
        // A cancelled TpaRequestEvent drops the request without a word.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void cancel(TpaRequestEvent event) {
                event.setCancelled(true);
            }
        }, plugin());
        // The listener drops carol's request, so bob has nothing from carol to accept.
        run("join carol", "carol: /tpa bob", "bob: /tpaccept carol", "carol: /tpa nobody");
        saw("bob", "carol hasn't asked you anything");
        saw("carol", "nobody isn't online.");
    }

    @Test
    void acceptTakesTheNewestOrTheNamedAndTheRequesterPays() throws Exception {
        start(QUIET + "commands: {tpa: {cost: 5}}\n");
        // carol asks after alice, so a bare /tpaccept takes carol's newer request, and carol pays
        // the tpa cost.
        run("join alice", "join bob", "join carol", "move bob 40 65 0", "money alice 10", "money carol 10",
                "alice: /tpa bob", "carol: /tpa bob", "bob: /tpaccept");
        saw("carol", "Paid $5.00.", "Teleported to bob.");
        assertEquals(40, x("carol"));
        // With alice at 0, accepting (/tpyes acts like /tpaccept here) fails on cost but keeps the
        // request, so it can be accepted again once alice has money.
        run("money alice 0", "bob: /tpyes alice");
        saw("bob", "alice can't make that teleport yet. The request is still there.");
        run("money alice 10", "bob: /tpaccept alice");
        saw("alice", "Paid $5.00.", "Teleported to bob.");
        assertEquals(40, x("alice"));
        // /tpdeny removes bob's only request, so the accept that follows finds none.
        run("alice: /tpahere bob", "bob: /tpdeny", "bob: /tpaccept");
        saw("alice", "bob denied your request.");
        saw("bob", "You have no teleport requests.");
    }

    @Test
    void senderTakesRequestsBackTheyRunOutAndTheToggleIsKept() throws Exception {
        // Requests last 5 seconds in this test.
        start(QUIET + "tpa: {expire-after: 5}\n");
        // Naming bob withdraws only that request; the one to carol stays, and the bare /tpacancel
        // then takes it.
        run("join alice", "join bob", "join carol", "alice: /tpa bob", "alice: /tpa carol", "alice: /tpacancel bob");
        saw("bob", "alice took back their request.");
        saw("alice", "Took back 1 request(s).");
        run("alice: /tpacancel", "alice: /tpacancel");
        saw("alice", "Took back 1 request(s).", "You have no requests to take back.");
        // Waiting 5.2s passes the 5s lifetime, so carol's accept finds nothing. bob turns requests
        // off just before the restart.
        run("alice: /tpa carol", "wait 5.2", "carol: /tpaccept", "bob: /tptoggle");
        saw("carol", "You have no teleport requests.");
        // After the restart bob's toggle still blocks the first ask; toggling again turns requests
        // back on, so the second ask goes through.
        restart();
        run("join alice", "join bob", "alice: /tpa bob", "bob: /tptoggle", "alice: /tpa bob");
        saw("alice", "bob isn't taking teleport requests.", "Asked bob");
    }
}
