/*
 * Types the home commands as players and the console in a test server, then checks the lines each
 * one was shown. Each test starts with QUIET, so teleports have no warmup and land at once.
 * Because saw clears what a player has seen, every check only sees lines shown since the one
 * before it. The tests cover the home limit and name rules, a cancelled HomeSetEvent, the bare,
 * default and bed homes, unloaded worlds, other players' homes and paged lists.
 */
package co.callavan.xteleport;

import co.callavan.xteleport.api.Home;
import co.callavan.xteleport.api.event.HomeSetEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** /sethome, /home, /delhome and /homes as players type them. */
class HomesTest extends InServer {

    @Test
    void sethomeKeepsToTheLimitAndItsNames() throws Exception {
        start(QUIET);
        // The unnamed /sethome saves a home called home, so with base and mine the default limit
        // of three is full and fourth is refused.
        run("join alice", "alice: /sethome", "alice: /sethome base", "alice: /sethome mine", "alice: /sethome fourth");
        saw("alice", "Set home home.", "Set home base.", "You can have 3 homes");
        // Setting a name that exists moves it and is allowed even at the limit; the
        // xteleport.homes.5 permission then lifts the limit so fourth fits.
        run("alice: /sethome base", "perm alice xteleport.homes.5", "alice: /sethome fourth");
        saw("alice", "Moved home base here.", "Set home fourth.");
        // bad! breaks the name rule, and BED is refused because it is taken by the bed.
        run("alice: /sethome bad!", "alice: /sethome BED");
        saw("alice", "A home's name is 1 to 32", "BED is your bed's name");
        // With group.vip, vic sets a fourth home d, and the list below shows that group's limit as
        // five.
        run("join vic", "perm vic group.vip", "vic: /sethome a", "vic: /sethome b", "vic: /sethome c", "vic: /sethome d");
        saw("vic", "Set home d.");
        // A listener that cancels HomeSetEvent keeps the home from being saved.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void cancel(HomeSetEvent event) {
                event.setCancelled(true);
            }
        }, plugin());
        // e would be the fifth of five, but the listener cancels it, so the list still counts
        // four.
        run("vic: /sethome e", "vic: /homes");
        saw("vic", "Your homes (4/5)");
    }

    @Test
    void homeGoesToTheOnlyTheDefaultOrListsThem() throws Exception {
        start(QUIET);
        // With one home, a bare /home goes straight to it, and block X 100 proves the player
        // arrived.
        run("join alice", "move alice 100 65 100", "alice: /sethome base", "move alice 0 65 0", "alice: /home");
        saw("alice", "Welcome to base.");
        assertEquals(100, Bukkit.getPlayerExact("alice").getLocation().getBlockX());
        // Two homes and none called home: a bare /home lists them instead of choosing one.
        run("alice: /sethome other", "alice: /home");
        saw("alice", "Your homes (2/3):", " base world");
        // Once a home is named home, a bare /home takes it over the others.
        run("alice: /sethome home", "move alice 9 65 9", "alice: /home");
        saw("alice", "Welcome to home.");
        // bed is the player's bed, not a saved home; the exact Y puts them above the bed block at
        // 64.
        run("bed alice 20 64 20", "alice: /home bed");
        saw("alice", "Welcome to bed.");
        assertEquals(64.5625, Bukkit.getPlayerExact("alice").getLocation().getY());
        run("alice: /home nothing");
        saw("alice", "You have no home called nothing");
        var id = Bukkit.getPlayerExact("alice").getUniqueId();
        // Stored straight through the API in a world the server doesn't have, so /home reports it
        // as not loaded instead of teleporting.
        plugin().homes().set(new Home(id, "far", "gone", 0, 65, 0, 0, 0)).join();
        run("alice: /home far");
        saw("alice", "That spot is in gone, which isn't loaded.");
        // owner:name reaches another player's home; a plain player is refused and an op gets
        // through.
        run("join bob", "bob: /home alice:base", "join staff op", "staff: /home alice:base");
        saw("bob", "You don't have permission");
        saw("staff", "Welcome to base.");
    }

    @Test
    void delhomeDeletesOwnAndForStaffOthers() throws Exception {
        start(QUIET);
        // Names match whatever their case, so BASE deletes base and the second try finds nothing;
        // no name at all gets the usage line.
        run("join alice", "alice: /sethome base", "alice: /sethome mine", "alice: /delhome BASE", "alice: /delhome base",
                "alice: /delhome");
        saw("alice", "Deleted home base.", "You have no home called base", "Use /delhome <name>.");
        // The op deletes her last home, so her own /homes then reports none.
        run("join staff op", "staff: /delhome alice:mine", "alice: /homes");
        saw("staff", "Deleted alice's home mine.");
        saw("alice", "You have no homes yet.");
    }

    @Test
    void homesPagesWithTheBedFirstAndStaffListsOthers() throws Exception {
        start(QUIET + "homes: {per-page: 2}\n");
        // With two to a page, the bed is listed first and counts as an entry but not a home: the
        // header reads 2/3 while page one holds bed and a.
        run("join alice", "alice: /sethome a", "alice: /sethome b", "bed alice 5 64 5", "alice: /homes");
        saw("alice", "Your homes (2/3):", " bed world", " a world (click: /home a)", "Page 1 of 2",
                "Next » (click: /homes 2)");
        run("alice: /homes 2");
        saw("alice", " b world (click: /home b)", "« Previous (click: /homes 1)");
        // After alice quits, the console lists her homes by name, each entry running /home
        // alice:name, and a name the server never saw is answered as such.
        run("quit alice", "console: /homes alice", "console: /homes nobody");
        saw("console", "alice's homes (2):", " a world (click: /home alice:a)", "nobody has never played here.");
    }
}
