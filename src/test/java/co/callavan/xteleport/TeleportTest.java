/*
 * Drives a running server through scripted player commands to check what every teleport passes
 * through: a warmup that a move or damage cancels, per-command cooldowns and costs (with a refund
 * when the move itself fails), refusal of unsafe destinations, and the cancellable pre-event and
 * post-event pair. Each test first calls start with YAML config text, then feeds script lines to
 * run and checks the messages a player saw with saw. The config given to start therefore decides
 * every later outcome. Listeners registered mid-test stay registered for the rest of that test's
 * script.
 */
package co.callavan.xteleport;

import co.callavan.xteleport.api.TeleportOptions;
import co.callavan.xteleport.api.TeleportResult;
import co.callavan.xteleport.api.XTeleportApi;
import co.callavan.xteleport.api.event.PreTeleportEvent;
import co.callavan.xteleport.api.event.TeleportEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What every teleport goes through: warmup, cooldown, cost, safety and the events. */
class TeleportTest extends InServer {

    @Test
    void warmupCountsDownAndMovingOrDamageCancels() throws Exception {
        // A 2-second warmup makes /home wait, so the countdown can be interrupted before it ends.
        start("update-checker: {enabled: false}\nteleports: {warmup: 2}\n");
        // The second move happens during the warmup and shifts alice one block on x, which is
        // enough to cancel it.
        run("join alice", "alice: /sethome base", "move alice 20 65 20", "alice: /home", "move alice 21 65 20");
        saw("alice", "Teleporting in 2s. Don't move.", "Teleporting in 2...", "Teleport cancelled: you moved.");
        // The first /home is cut short by damage. The second is left alone, and waiting 2.5s
        // covers the 2s warmup, so it completes.
        run("alice: /home", "hurt alice", "alice: /home", "wait 2.5");
        saw("alice", "Teleport cancelled: you took damage.", "Teleporting in 1...", "Welcome to base.");
    }

    @Test
    void cooldownAndCostAreKept() throws Exception {
        // Spawn gets a 60s cooldown and home costs 5; with no working economy yet, the paid /home
        // is refused and the log must say why.
        start(QUIET + "commands: {spawn: {cooldown: 60}, home: {cost: 5}}\n");
        // The second /spawn falls inside the 60s cooldown and is reported as 1m.
        run("join alice", "alice: /spawn", "alice: /spawn", "alice: /sethome base", "alice: /home");
        saw("alice", "Welcome to spawn.", "You can do that again in 1m", "economy isn't working");
        assertTrue(server.log().stream().anyMatch(line -> line.contains("Vault isn't installed")), server.log().toString());
        // With 8, the first /home pays 5 and leaves 3, so the second is refused for lack of funds.
        run("money alice 8", "alice: /home", "alice: /home");
        saw("alice", "Paid $5.00.", "Welcome to base.", "That costs $5.00, which you don't have.");
        // The move fails after paying, so the money comes back.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void refuse(PlayerTeleportEvent event) {
                // This listener cancels every PlayerTeleportEvent from here to the end of the
                // test.
                event.setCancelled(true);
            }
        }, plugin());
        run("money alice 5", "alice: /home");
        saw("alice", "Paid $5.00.", "you got back $5.00", "The teleport didn't work.");
        // The balance is 5, then 0 after paying, then 5 again after the refund; a missing refund
        // would leave 0.
        assertEquals(5, plugin().getServer().getServicesManager()
                .load(net.milkbowl.vault.economy.Economy.class).getBalance(Bukkit.getPlayerExact("alice")));
    }

    @Test
    void unsafeSpotsAreRefused() throws Exception {
        start(QUIET);
        // Four homes are saved, so the extra permission raises the limit. Each is then spoiled
        // differently: lava placed under the saved spot, stone placed in the saved block itself,
        // and a spot high in the air.
        run("join alice", "perm alice xteleport.homes.9", "move alice 10 65 10", "alice: /sethome lava", "block world 10 64 10 lava",
                "move alice 20 67 20", "alice: /sethome wall", "block world 20 67 20 stone",
                "move alice 30 90 30", "alice: /sethome fall", "move alice 0 65 0");
        for (String home : List.of("lava", "wall", "fall")) {
            run("alice: /home " + home);
            saw("alice", "That spot isn't safe right now");
        }
        // Clearing y -64 to 64 leaves nothing under a spot at y 65, so the void home has no ground
        // at all.
        for (int y = -64; y <= 64; y++) {
            server.world("world").getBlockAt(40, y, 40).setType(org.bukkit.Material.AIR);
        }
        run("move alice 40 65 40", "alice: /sethome void", "move alice 0 65 0", "alice: /home void");
        saw("alice", "That spot isn't safe right now");
    }

    @Test
    void eventsBlockAndFollowATeleport() throws Exception {
        start(QUIET);
        run("join alice");
        List<String> heard = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void before(PreTeleportEvent event) {
                // Only a destination at x 13 is vetoed; x 14 passes.
                event.setCancelled(event.getTo().getBlockX() == 13);
            }

            @EventHandler
            void after(TeleportEvent event) {
                heard.add(event.getType() + " to " + event.getTo().getBlockX());
            }
        }, plugin());
        var api = XTeleportApi.get();
        var alice = Bukkit.getPlayerExact("alice");
        var world = Bukkit.getWorld("world");
        // A vetoed pre-event makes the API future complete with BLOCKED and fires no
        // TeleportEvent, so nothing is added to heard for x 13.
        assertEquals(TeleportResult.BLOCKED, api.teleport(alice, new Location(world, 13, 65, 0), TeleportOptions.defaults())
                .get(5, TimeUnit.SECONDS));
        assertEquals(TeleportResult.TELEPORTED, api.teleport(alice, new Location(world, 14, 65, 0),
                TeleportOptions.defaults()).get(5, TimeUnit.SECONDS));
        // Lets pending server work finish, so any event fired from it is in heard before the
        // check.
        server.settle();
        // Teleports made through the API with default options are reported with type PLUGIN.
        assertEquals(List.of("PLUGIN to 14"), heard);
    }
}
