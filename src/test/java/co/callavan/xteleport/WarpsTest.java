/*
 * Runs warp and spawn commands as an operator, a plain player and the console, and checks both
 * messages and where players end up. It covers setting, moving, paging, case-insensitive use and
 * deleting of warps. It also checks a per-warp permission that hides a warp from both the list and
 * /warp, and spawn on command, on first join, on death with and without a bed, and on every join
 * when configured.
 */
package co.callavan.xteleport;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Warps, their pages and permissions, and the spawn. */
class WarpsTest extends InServer {

    private Location at(String name) {
        return Bukkit.getPlayerExact(name).getLocation();
    }

    @Test
    void warpsAreSetListedUsedAndDeleted() throws Exception {
        start(QUIET + "warps: {per-page: 1}\n");
        // Setting shop a second time moves it, a.b breaks the name rule, and bob lacks the
        // permission to set warps.
        run("join op op", "join bob", "move op 30 65 30", "op: /setwarp shop", "op: /setwarp shop", "op: /setwarp a.b",
                "bob: /setwarp mine", "move op -30 65 0", "op: /setwarp arena");
        saw("op", "Set warp shop.", "Moved warp shop here.", "A warp's name is 1 to 32");
        saw("bob", "You don't have permission");
        // With one warp per page, page 1 shows arena and page 2 shows shop, and SHOP still finds
        // shop.
        run("bob: /warp", "bob: /warps 2", "bob: /warp SHOP", "bob: /warp nope");
        saw("bob", "Warps (2):", " arena world (click: /warp arena)", "Page 1 of 2", " shop world (click: /warp shop)",
                "Welcome to shop.", "There's no warp called nope.");
        // bob landed at shop's x of 30.
        assertEquals(30, at("bob").getBlockX());
        run("console: /delwarp shop", "console: /warps");
        saw("console", "Deleted warp shop.", "Warps (1):");
    }

    @Test
    void perWarpPermissionHidesAWarp() throws Exception {
        start(QUIET + "warps: {per-warp-permission: true}\n");
        run("join op op", "join bob", "op: /setwarp vault", "bob: /warps", "bob: /warp vault");
        saw("bob", "There are no warps yet.", "There's no warp called vault.");
        run("perm bob xteleport.warp.vault", "bob: /warp vault");
        saw("bob", "Welcome to vault.");
    }

    @Test
    void spawnOnCommandFirstJoinAndDeath() throws Exception {
        start(QUIET);
        run("join op op", "move op 50 65 -20", "op: /setspawn", "join bob", "move bob 0 65 0", "bob: /spawn");
        saw("op", "Set the spawn here.");
        saw("bob", "Welcome to spawn.");
        // A first join puts new at the spawn set at x 50, and a death without a bed does the same.
        run("join new");
        assertEquals(50, at("new").getBlockX());
        run("move new 7 65 7", "die new");
        assertEquals(50, at("new").getBlockX());
        // With a bed at x 9, the death respawns there, and rejoining doesn't send a returning
        // player back to spawn.
        run("bed new 9 64 9", "die new", "quit new", "join new");
        assertEquals(9, at("new").getBlockX());
    }

    @Test
    void spawnOnEveryJoin() throws Exception {
        start(QUIET + "spawn: {on-every-join: true}\n");
        // op leaves from x 0, and with on-every-join the rejoin lands back at the spawn x of 50.
        run("join op op", "move op 50 65 -20", "op: /setspawn", "move op 0 65 0", "quit op", "join op");
        assertEquals(50, at("op").getBlockX());
    }
}
