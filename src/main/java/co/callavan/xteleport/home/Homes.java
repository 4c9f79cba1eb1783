package co.callavan.xteleport.home;

import co.callavan.xteleport.api.Home;
import co.callavan.xteleport.storage.Store;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * The loaded homes of players, over the store.
 *
 * <p>A finished load is kept only while its player is online. Changes are applied to the cache ahead
 * of the store write and undone if the write fails.
 */
public final class Homes {

    /** Letters, digits, underscores and dashes, 1 to 32 long. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    private final Store store;
    private final Predicate<UUID> online;

    /** One player's homes by key, and whether they turned TPA off. */
    public record Loaded(Map<String, Home> homes, boolean tpaOff) {

        public static Loaded of(Store.PlayerData data) {
            TreeMap<String, Home> homes = new TreeMap<>();
            // Keys are lowercased names, so two stored homes that differ only by case keep just
            // the later one.
            data.homes().forEach(home -> homes.put(Homes.key(home.name()), home));
            return new Loaded(Collections.unmodifiableMap(homes), data.tpaOff());
        }

        public Optional<Home> home(String name) {
            return Optional.ofNullable(this.homes.get(Homes.key(name)));
        }

        /** Every home, in key order. */
        public List<Home> list() {
            // A copy in TreeMap key order, which is alphabetical by lowercased name.
            return List.copyOf(this.homes.values());
        }

        Loaded with(Home home) {
            TreeMap<String, Home> homes = new TreeMap<>(this.homes);
            homes.put(Homes.key(home.name()), home);
            return new Loaded(Collections.unmodifiableMap(homes), this.tpaOff);
        }

        Loaded without(String name) {
            TreeMap<String, Home> homes = new TreeMap<>(this.homes);
            homes.remove(Homes.key(name));
            return new Loaded(Collections.unmodifiableMap(homes), this.tpaOff);
        }
    }

    private final Map<UUID, Loaded> loaded = new ConcurrentHashMap<>();
    private final Map<UUID, CompletableFuture<Loaded>> loading = new ConcurrentHashMap<>();

    public Homes(Store store, Predicate<UUID> online) {
        this.store = store;
        this.online = online;
    }

    /** The case-insensitive key a home name is stored under. */
    public static String key(String name) {
        // Locale.ROOT keeps the key the same whatever the server locale is, such as Turkish dotted
        // and dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    /** Whether {@code name} is a valid home name. */
    public static boolean validName(String name) {
        return NAME.matcher(name).matches();
    }

    /** The player's homes if already loaded, never asking the store. */
    public Optional<Loaded> cached(UUID player) {
        return Optional.ofNullable(this.loaded.get(player));
    }

    /** The player's homes, loaded from the store if needed. Concurrent loads are shared. */
    public CompletableFuture<Loaded> of(UUID player) {
        Loaded cached = this.loaded.get(player);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        CompletableFuture<Loaded> future = new CompletableFuture<>();
        // The first caller starts the load. Callers that come while it runs get that same future.
        CompletableFuture<Loaded> shared = this.loading.putIfAbsent(player, future);
        if (shared != null) {
            return shared;
        }
        this.store.loadPlayer(player).whenComplete((data, error) -> {
            // Removes only this future, so the entry is left alone if it no longer maps to this
            // load.
            this.loading.remove(player, future);
            if (error != null) {
                future.completeExceptionally(error);
                return;
            }
            Loaded fresh = Loaded.of(data);
            // Only online players are kept. An offline lookup is answered but not cached, since
            // nothing would forget it.
            if (this.online.test(player)) {
                // An entry already present wins, so changes made to it aren't overwritten by this
                // load's store data.
                Loaded winner = this.loaded.putIfAbsent(player, fresh);
                future.complete(winner == null ? fresh : winner);
            } else {
                future.complete(fresh);
            }
        });
        return future;
    }

    /** Drops the player's loaded homes. */
    public void forget(UUID player) {
        this.loaded.remove(player);
    }

    /** Drops every player's loaded homes. */
    public void forgetAll() {
        this.loaded.clear();
    }

    /**
     * Saves the home, applying it to the cache ahead of the write and undoing that if the write fails.
     * The future tells whether the store took it.
     */
    public CompletableFuture<Boolean> set(Home home) {
        String key = key(home.name());
        // The home that was under the key before, filled in when the change is first applied and
        // read by the undo.
        Home[] before = new Home[1];
        return change(home.owner(), this.store.saveHome(home),
                loaded -> {
                    before[0] = loaded.homes().get(key);
                    return loaded.with(home);
                },
                loaded -> loaded.homes().get(key) != home ? loaded
                        : before[0] == null ? loaded.without(key) : loaded.with(before[0]));
    }

    /** Deletes the home, dropping it from the cache ahead of the delete and putting it back if that fails. */
    public CompletableFuture<Boolean> delete(UUID player, String name) {
        String key = key(name);
        Home[] before = new Home[1];
        return change(player, this.store.deleteHome(player, name),
                loaded -> {
                    before[0] = loaded.homes().get(key);
                    return loaded.without(name);
                },
                loaded -> before[0] == null || loaded.homes().containsKey(key) ? loaded
                        : loaded.with(before[0]));
    }

    /** Sets whether TPA is off, restoring the cached flag if the store write fails. */
    public CompletableFuture<Boolean> tpaOff(UUID player, boolean off) {
        boolean[] before = new boolean[1];
        return change(player, this.store.setTpaOff(player, off),
                loaded -> {
                    before[0] = loaded.tpaOff();
                    return new Loaded(loaded.homes(), off);
                },
                loaded -> loaded.tpaOff() == off ? new Loaded(loaded.homes(), before[0]) : loaded);
    }

    /**
     * Applies a change to the cached homes ahead of the store write, applies it again once the write
     * succeeds, and undoes it if the write fails after it was applied.
     */
    private CompletableFuture<Boolean> change(UUID player, CompletableFuture<Boolean> write,
            UnaryOperator<Loaded> apply, UnaryOperator<Loaded> undo) {
        // Records whether the change reached the cache up front. If the player wasn't loaded yet,
        // a failed write has nothing to undo.
        boolean[] applied = new boolean[1];
        this.loaded.computeIfPresent(player, (uuid, loaded) -> {
            applied[0] = true;
            return apply.apply(loaded);
        });
        // Callers get the write's own result or error, after the cache step has run.
        return write.whenComplete((ok, error) -> {
            if (error == null) {
                // Applied again, so an entry loaded while the write was pending, perhaps from data
                // read before the write, still shows the change.
                this.loaded.computeIfPresent(player, (uuid, loaded) -> apply.apply(loaded));
            } else if (applied[0]) {
                this.loaded.computeIfPresent(player, (uuid, loaded) -> undo.apply(loaded));
            }
        });
    }

    /** Whether the player turned TPA off; false when their homes aren't loaded. */
    public boolean tpaOff(UUID player) {
        Loaded loaded = this.loaded.get(player);
        // Answers only from the cache and gives false for players not loaded.
        return loaded != null && loaded.tpaOff();
    }
}
