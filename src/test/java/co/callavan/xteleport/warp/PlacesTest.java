/*
 * Checks that Places keeps its in-memory warps in line with the outcome of each write. The store
 * is a Store subclass whose saveWarp and deleteWarp both return the future in the field write, so
 * each case decides beforehand whether the next write succeeds, fails or stays pending. A failed
 * write must be rolled back, a successful one kept, and a late failure of an older write must not
 * undo a newer change.
 */
package co.callavan.xteleport.warp;

import co.callavan.xteleport.api.Warp;
import co.callavan.xteleport.storage.Store;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlacesTest {

    static final Warp HUB = warp("Hub", 1);

    /** What the next write answers. */
    CompletableFuture<Boolean> write;
    /**
     * Only the two write methods are overridden; load below hands the starting warps to Places
     * directly.
     */
    final Places places = new Places(new Store(Logger.getLogger("PlacesTest")) {
        @Override
        public CompletableFuture<Boolean> saveWarp(Warp warp) {
            return write;
        }

        @Override
        public CompletableFuture<Boolean> deleteWarp(String name) {
            return write;
        }
    });

    static Warp warp(String name, double x) {
        return new Warp(name, "world", x, 65, 0, 0, 0);
    }

    @BeforeEach
    void load() {
        // Runs before each case, so each starts with the single warp Hub at x 1.
        places.load(new Store.ServerData(List.of(HUB), null));
    }

    @Test
    void aFailedWriteIsUndone() {
        // The future has already failed, so each rollback happens as soon as the call returns.
        write = CompletableFuture.failedFuture(new IllegalStateException("disk full"));
        // "hub" names the same warp as "Hub", since lookups ignore case, as aWriteThatWorksIsKept
        // shows.
        places.setWarp(warp("hub", 2));
        places.setWarp(warp("shop", 3));
        places.deleteWarp("HUB");
        // All three changes are undone: Hub keeps x 1 and shop is never added.
        assertEquals(List.of(HUB), places.warps());
    }

    @Test
    void aWriteThatWorksIsKept() {
        write = CompletableFuture.completedFuture(true);
        Warp shop = warp("Shop", 3);
        places.setWarp(shop);
        places.deleteWarp("hub");
        assertEquals(List.of(shop), places.warps());
        assertEquals(shop, places.warp("SHOP").orElseThrow());
    }

    @Test
    void anOlderFailureLeavesANewerWrite() {
        // Left pending, so the write of hub at x 2 is still undecided when the next change is
        // made.
        CompletableFuture<Boolean> older = write = new CompletableFuture<>();
        places.setWarp(warp("hub", 2));
        write = CompletableFuture.completedFuture(true);
        Warp newer = warp("hub", 3);
        places.setWarp(newer);
        // The older write fails only after hub at x 3 was saved successfully.
        older.completeExceptionally(new IllegalStateException("timeout"));
        // Hub at x 3 survives; undoing the older write must not bring back x 1.
        assertEquals(List.of(newer), places.warps());
    }
}
