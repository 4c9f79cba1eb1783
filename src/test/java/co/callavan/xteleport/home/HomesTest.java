/*
 * Checks that Homes changes its in-memory copy of a player's homes and request toggle at once, and
 * undoes a change whose store write fails. The anonymous Store loads alice with one home, BASE,
 * and answers every write with the shared write future. A test picks the outcome by setting write
 * before a call, or by completing the future later. load fills the cache before each test so
 * cached can read it.
 */
package co.callavan.xteleport.home;

import co.callavan.xteleport.api.Home;
import co.callavan.xteleport.storage.Store;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HomesTest {

    static final UUID ALICE = UUID.randomUUID();
    static final Home BASE = home("Base", 1);

    /** What the next write answers. */
    CompletableFuture<Boolean> write;
    final Store store = new Store(Logger.getLogger("HomesTest")) {
        @Override
        public CompletableFuture<PlayerData> loadPlayer(UUID owner) {
            return CompletableFuture.completedFuture(new PlayerData(List.of(BASE), false));
        }

        @Override
        public CompletableFuture<Boolean> saveHome(Home home) {
            return write;
        }

        @Override
        public CompletableFuture<Boolean> deleteHome(UUID owner, String name) {
            return write;
        }

        @Override
        public CompletableFuture<Boolean> setTpaOff(UUID player, boolean off) {
            return write;
        }
    };
    /**
     * The predicate passed here answers true for any player.
     */
    final Homes homes = new Homes(store, player -> true);

    static Home home(String name, double x) {
        return new Home(ALICE, name, "world", x, 65, 0, 0, 0);
    }

    static CompletableFuture<Boolean> failed() {
        return CompletableFuture.failedFuture(new IllegalStateException("disk full"));
    }

    Homes.Loaded cached() {
        // Throws when alice isn't cached.
        return homes.cached(ALICE).orElseThrow();
    }

    @BeforeEach
    void load() {
        homes.of(ALICE).join();
    }

    @Test
    void aFailedWriteIsUndone() {
        write = failed();
        // base replaces Base because home names match ignoring case; the delete of BASE below
        // relies on the same.
        homes.set(home("base", 2));
        homes.set(home("shop", 3));
        homes.delete(ALICE, "BASE");
        homes.tpaOff(ALICE, true);
        // All four writes failed, so the list is back to just BASE and the toggle is back to off.
        assertEquals(List.of(BASE), cached().list());
        assertFalse(homes.tpaOff(ALICE));
    }

    @Test
    void aWriteThatWorksIsKept() {
        write = CompletableFuture.completedFuture(true);
        Home moved = home("base", 2);
        homes.set(moved);
        homes.tpaOff(ALICE, true);
        assertEquals(List.of(moved), cached().list());
        assertTrue(homes.tpaOff(ALICE));
        homes.delete(ALICE, "Base");
        assertEquals(List.of(), cached().list());
    }

    @Test
    void anOlderFailureLeavesANewerWrite() {
        // older stays pending while a newer write of the same home succeeds. Failing older
        // afterwards must not roll back to its value or to BASE.
        CompletableFuture<Boolean> older = write = new CompletableFuture<>();
        homes.set(home("base", 2));
        write = CompletableFuture.completedFuture(true);
        Home newer = home("base", 3);
        homes.set(newer);
        older.completeExceptionally(new IllegalStateException("timeout"));
        assertEquals(List.of(newer), cached().list());
    }
}
