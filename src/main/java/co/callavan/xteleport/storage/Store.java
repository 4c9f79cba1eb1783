/*
 * Keeps homes, warps, the spawn and each player's TPA flag in a SQL database, and runs every
 * database call on one single-threaded executor. start queues the open-and-migrate job, which
 * completes the opened future. Each later call goes through submit, which takes the database from
 * that future, opens a connection, runs its statement work and completes the caller's future with
 * the result or the error. Writes that replace a row delete and then insert inside transaction, so
 * both happen or neither does. close lets queued work drain for a bounded time and fails the
 * futures of whatever it has to drop.
 */
package co.callavan.xteleport.storage;

import co.callavan.xteleport.api.Home;
import co.callavan.xteleport.api.Warp;
import co.callavan.xteleport.core.db.Database;
import co.callavan.xteleport.core.db.DatabaseException;
import co.callavan.xteleport.core.db.StorageSettings;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * xTeleport's own database: homes, warps, the spawn and the players'
 * settings.
 *
 * <p>Opening, reading and writing all run on one daemon thread. A
 * statement that fails is logged and completes its future
 * exceptionally.</p>
 */
public class Store {

    /** The stored homes and TPA setting of one player. */
    public record PlayerData(List<Home> homes, boolean tpaOff) {
    }

    /** A server's warps and spawn. */
    public record ServerData(List<Warp> warps, Warp spawn) {
    }

    /** What an import wrote, and how many homes and warps it skipped. */
    public record Imported(int homes, int warps, boolean spawn, int skipped) {
    }

    /** The name the spawn is stored under. */
    static final String SPAWN = "spawn";

    /**
     * A single worker runs tasks one at a time in the order they were queued, so writes from one
     * caller reach the database in the order they were made.
     */
    private final ExecutorService thread;
    private final Logger logger;
    /**
     * Completed once by the opening task, normally with the migrated database or exceptionally
     * with the open or migrate error; submit reads it on every call.
     */
    private final CompletableFuture<Database> opened = new CompletableFuture<>();

    protected Store(Logger logger) {
        this.logger = logger;
        // Marked as a daemon thread so that an unfinished queue doesn't keep the JVM running.
        this.thread = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable, "xTeleport database");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Returns at once; the database may still be opening, so callers wait on opened() or on the
     * futures of their own calls.
     */
    public static Store open(StorageSettings settings, Path folder, Logger logger) {
        Store store = new Store(logger);
        store.start(settings, folder);
        return store;
    }

    protected final void start(StorageSettings settings, Path folder) {
        // Opened and migrated on the database thread.
        thread.execute(() -> {
            try {
                Database database = Database.open(settings, folder.resolve("xteleport.db"));
                database.migrate(Schema.STEPS);
                opened.complete(database);
            } catch (DatabaseException | RuntimeException e) {
                // RuntimeException is caught too, so a failure in migrate or in settings handling
                // still completes the future and doesn't leave it pending.
                opened.completeExceptionally(e);
            }
        });
    }

    public CompletableFuture<Database> opened() {
        return opened;
    }

    public boolean ready() {
        // True only after a normal completion; it stays false while opening is still running and
        // after a failed open.
        return opened.isDone() && !opened.isCompletedExceptionally();
    }

    public String description() {
        // join can't block or throw here, because ready() has already confirmed a normal
        // completion.
        return ready() ? opened.join().description() : "the database";
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Database database, Connection connection) throws SQLException;
    }

    /**
     * The action text is used only in the warning that is logged when the work throws.
     */
    private <T> CompletableFuture<T> submit(String action, Work<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            thread.execute(new Task(future, () -> {
                Database database;
                try {
                    // When start was queued ahead of this task, the same thread has already
                    // completed opened, so join returns at once. A failed open surfaces here as a
                    // CompletionException.
                    database = opened.join();
                } catch (RuntimeException error) {
                    // The database never opened.
                    future.completeExceptionally(error);
                    // Nothing is logged on this path, because database is unknown and its
                    // description can't be given.
                    return;
                }
                // Each task opens its own connection and closes it when the work ends, on success
                // or on error.
                try (Connection connection = database.connect()) {
                    future.complete(work.run(database, connection));
                } catch (SQLException | RuntimeException error) {
                    logger.log(Level.WARNING, "Couldn't " + action + " in " + database.description()
                        + ": " + error.getMessage());
                    future.completeExceptionally(error);
                }
            }));
        } catch (RejectedExecutionException error) {
            // The store is closing: say so instead of leaving the
            // caller's future waiting forever.
            future.completeExceptionally(error);
        }
        return future;
    }

    /** A queued statement and its caller's future, so close can fail the future if it drops the task. */
    private record Task(CompletableFuture<?> future, Runnable body) implements Runnable {
        @Override
        public void run() {
            // The wrapper exists so that dropQueued can find the future; running it just runs the
            // body.
            body.run();
        }
    }

    /** Names are case-insensitive: they are keyed by the lower-case form. */
    static String key(String name) {
        // Locale.ROOT keeps the key the same under any default locale. For example, "Home" and
        // "HOME" both map to "home".
        return name.toLowerCase(Locale.ROOT);
    }

    // --- Reads ---

    /** A player's homes and TPA setting. */
    public CompletableFuture<PlayerData> loadPlayer(UUID owner) {
        // Both queries share one connection, and the result pairs the homes with the flag as they
        // were read.
        return submit("read a player's homes", (database, connection) -> {
            List<Home> homes = new ArrayList<>();
            // Only homes in the empty server scope.
            try (PreparedStatement query = connection.prepareStatement(database.sql(
                "SELECT name, world, x, y, z, yaw, pitch FROM {p}homes"
                    + " WHERE owner = ? AND server = '' ORDER BY name_key"))) {
                query.setString(1, owner.toString());
                try (ResultSet result = query.executeQuery()) {
                    // Rows come back sorted by name_key, so the list is in case-insensitive name
                    // order.
                    while (result.next()) {
                        homes.add(new Home(owner, result.getString(1), result.getString(2),
                            result.getDouble(3), result.getDouble(4), result.getDouble(5),
                            result.getFloat(6), result.getFloat(7)));
                    }
                }
            }

            // When the player has no row the flag stays false, because a row is written only while
            // TPA is off.
            boolean tpaOff = false;
            try (PreparedStatement query = connection.prepareStatement(
                database.sql("SELECT tpa_off FROM {p}players WHERE uuid = ?"))) {
                query.setString(1, owner.toString());
                try (ResultSet result = query.executeQuery()) {
                    if (result.next()) {
                        tpaOff = result.getInt(1) != 0;
                    }
                }
            }

            // List.copyOf gives callers an unmodifiable list.
            return new PlayerData(List.copyOf(homes), tpaOff);
        });
    }

    /** This server's warps and spawn. */
    public CompletableFuture<ServerData> loadServer() {
        return submit("read the warps", (database, connection) -> {
            List<Warp> warps = readPlaces(database, connection,
                "SELECT name, world, x, y, z, yaw, pitch FROM {p}warps WHERE server = '' ORDER BY name_key");
            // The literal 'spawn' is key(SPAWN), the key that saveSpawn writes.
            List<Warp> spawn = readPlaces(database, connection,
                "SELECT name, world, x, y, z, yaw, pitch FROM {p}spawns WHERE server = '' AND name_key = 'spawn'");
            // The spawn is null when no row exists.
            return new ServerData(List.copyOf(warps), spawn.isEmpty() ? null : spawn.getFirst());
        });
    }

    /**
     * Column order in sql must match the getters below: name, world, x, y, z, yaw, pitch.
     */
    private static List<Warp> readPlaces(Database database, Connection connection, String sql)
            throws SQLException {
        List<Warp> places = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement(database.sql(sql));
                 ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    places.add(new Warp(result.getString(1), result.getString(2), result.getDouble(3),
                        result.getDouble(4), result.getDouble(5), result.getFloat(6), result.getFloat(7)));
                }
            }
        return places;
    }

    // --- Homes ---

    public CompletableFuture<Boolean> saveHome(Home home) {
        // DELETE + INSERT inside one transaction keeps the replace atomic.
        return submit("save a home", (database, connection) -> transaction(connection, () -> {
            // The delete has no server filter; the homes key is (owner, name_key). Saving "Base"
            // over "base" therefore replaces that row and stores the new spelling.
            try (PreparedStatement delete = connection.prepareStatement(
                database.sql("DELETE FROM {p}homes WHERE owner = ? AND name_key = ?"))) {
                delete.setString(1, home.owner().toString());
                delete.setString(2, key(home.name()));
                delete.executeUpdate();
            }
            insertHome(database, connection, home, "INSERT");
            // Always true on success; a failure completes the future exceptionally.
            return true;
        }));
    }

    /**
     * verb is "INSERT" for saves and the dialect's insert-ignore verb for imports. The returned
     * count lets importAll tell a written row (1) from one left out (0).
     */
    private static int insertHome(Database database, Connection connection, Home home, String verb)
            throws SQLException {
        // Homes are written in the empty server scope.
        try (PreparedStatement insert = connection.prepareStatement(database.sql(
            verb + " INTO {p}homes (owner, name_key, name, server, world, x, y, z, yaw, pitch, created)"
                + " VALUES (?, ?, ?, '', ?, ?, ?, ?, ?, ?, ?)"))) {
            insert.setString(1, home.owner().toString());
            insert.setString(2, key(home.name()));
            insert.setString(3, home.name());
            // The three placeholders before world plus the literal '' place world at parameter 4,
            // so the place fields fill 4 to 10.
            place(insert, 4, home.world(), home.x(), home.y(), home.z(), home.yaw(), home.pitch());
            return insert.executeUpdate();
        }
    }

    private static void place(PreparedStatement insert, int first, String world, double x, double y,
                              double z, float yaw, float pitch) throws SQLException {
        insert.setString(first, world);
        insert.setDouble(first + 1, x);
        insert.setDouble(first + 2, y);
        insert.setDouble(first + 3, z);
        insert.setFloat(first + 4, yaw);
        insert.setFloat(first + 5, pitch);
        // created is set to the time of this write, so re-saving or importing a place resets it.
        insert.setLong(first + 6, System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> deleteHome(UUID owner, String name) {
        return submit("delete a home", (database, connection) -> {
            try (PreparedStatement delete = connection.prepareStatement(
                database.sql("DELETE FROM {p}homes WHERE owner = ? AND name_key = ?"))) {
                delete.setString(1, owner.toString());
                delete.setString(2, key(name));
                // True only when a row was actually removed; false when the home didn't exist.
                return delete.executeUpdate() > 0;
            }
        });
    }

    public CompletableFuture<Boolean> setTpaOff(UUID owner, boolean off) {
        // DELETE + an INSERT only when TPA is off, in one transaction.
        return submit("save a player's TPA setting", (database, connection) -> transaction(connection, () -> {
            try (PreparedStatement delete = connection.prepareStatement(
                database.sql("DELETE FROM {p}players WHERE uuid = ?"))) {
                delete.setString(1, owner.toString());
                delete.executeUpdate();
            }
            // Turning TPA back on leaves no row, and loadPlayer then reads the default.
            if (off) {
                try (PreparedStatement insert = connection.prepareStatement(
                    database.sql("INSERT INTO {p}players (uuid, tpa_off) VALUES (?, 1)"))) {
                    insert.setString(1, owner.toString());
                    insert.executeUpdate();
                }
            }
            return true;
        }));
    }

    // --- Warps ---

    public CompletableFuture<Boolean> saveWarp(Warp warp) {
        // The warp's own name is the key, so it is compared case-insensitively like home names.
        return savePlace("warps", warp.name(), warp);
    }

    public CompletableFuture<Boolean> deleteWarp(String name) {
        return submit("delete a warp", (database, connection) -> {
            // The empty server scope, as in every read.
            try (PreparedStatement delete = connection.prepareStatement(
                database.sql("DELETE FROM {p}warps WHERE name_key = ? AND server = ''"))) {
                delete.setString(1, key(name));
                return delete.executeUpdate() > 0;
            }
        });
    }

    // --- Spawn ---

    public CompletableFuture<Boolean> saveSpawn(Warp spawn) {
        // Every spawn is stored under SPAWN, whatever the name field of the given Warp is.
        return savePlace("spawns", SPAWN, spawn);
    }

    // --- Places ---

    private CompletableFuture<Boolean> savePlace(String table, String name, Warp place) {
        // As in saveHome: DELETE + INSERT in one transaction.
        return submit("save a place in " + table, (database, connection) -> transaction(connection, () -> {
            // table is joined into the SQL text, so only the fixed names "warps" and "spawns" are
            // passed in.
            try (PreparedStatement delete = connection.prepareStatement(database.sql(
                "DELETE FROM {p}" + table + " WHERE name_key = ? AND server = ''"))) {
                delete.setString(1, key(name));
                delete.executeUpdate();
            }
            insertPlace(database, connection, table, name, place, "INSERT");
            return true;
        }));
    }

    // Without an owner column the place columns start at index 3.
    private static int insertPlace(Database database, Connection connection, String table, String name,
                                   Warp place, String verb) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(database.sql(
            verb + " INTO {p}" + table + " (name_key, name, server, world, x, y, z, yaw, pitch, created)"
                + " VALUES (?, ?, '', ?, ?, ?, ?, ?, ?, ?)"))) {
            insert.setString(1, key(name));
            insert.setString(2, name);
            // With two placeholders before the literal '', world lands at parameter 3 and the
            // place fields fill 3 to 9.
            place(insert, 3, place.world(), place.x(), place.y(), place.z(), place.yaw(), place.pitch());
            return insert.executeUpdate();
        }
    }

    // --- Imports and maintenance ---

    /**
     * Import homes, warps and the spawn. Entries already present
     * (matched by their unique keys) are skipped and the stored copy
     * is kept.
     */
    public CompletableFuture<Imported> importAll(List<Home> homes, List<Warp> warps, Warp spawn) {
        return submit("import homes and warps", (database, connection) -> transaction(connection, () -> {
            // This verb takes the place of INSERT, and a row it leaves out is counted as 0 by
            // insertHome or insertPlace.
            String ignore = database.dialect().insertIgnore();
            int importedHomes = 0;
            int importedWarps = 0;
            for (Home home : homes) {
                importedHomes += insertHome(database, connection, home, ignore);
            }
            for (Warp warp : warps) {
                importedWarps += insertPlace(database, connection, "warps", warp.name(), warp, ignore);
            }
            // A spawn that is already set is kept.
            boolean spawnImported = spawn != null && insertPlace(database, connection, "spawns", SPAWN, spawn, ignore) > 0;
            // Example: 5 homes with 3 written and 4 warps with 4 written gives 5 - 3 + 4 - 4 = 2
            // skipped. A spawn that was left out isn't counted here.
            int skipped = homes.size() - importedHomes + warps.size() - importedWarps;
            return new Imported(importedHomes, importedWarps, spawnImported, skipped);
        }));
    }

    @FunctionalInterface
    private interface Body<T> {
        T run() throws SQLException;
    }

    private static <T> T transaction(Connection connection, Body<T> body) throws SQLException {
        // Turning auto-commit off groups every statement in body into one unit until commit or
        // rollback.
        connection.setAutoCommit(false);
        try {
            T result = body.run();
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException error) {
            // Rolls back everything body did, then rethrows so that submit logs the error and
            // fails the future.
            connection.rollback();
            throw error;
        } finally {
            // Runs on every path, so the connection is back in auto-commit mode before submit
            // closes it.
            connection.setAutoCommit(true);
        }
    }

    /**
     * Finish the work still pending, waiting at most the given time;
     * on timeout the pending writes are dropped and their futures fail.
     */
    public void close(long timeout, TimeUnit unit) {
        // Accepts no new tasks; tasks already queued still run, and later submit calls fail with
        // RejectedExecutionException.
        thread.shutdown();
        try {
            if (!thread.awaitTermination(timeout, unit)) {
                logger.warning("Stopped before every change was saved to the database.");
                dropQueued();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller, then drops the remaining work, because
            // the caller is no longer willing to wait.
            Thread.currentThread().interrupt();
            dropQueued();
        }
    }

    private void dropQueued() {
        // Interrupts the running task and discards queued tasks without running them; their
        // callers' futures fail instead of waiting forever.
        for (Runnable dropped : thread.shutdownNow()) {
            // Only Task wrappers carry a future; the plain opening job has none to fail.
            if (dropped instanceof Task task) {
                task.future().completeExceptionally(new RejectedExecutionException("The store closed first."));
            }
        }
    }
}
