/*
 * Exercises Database.open and migrate against SQLite files in a temporary folder, and against a
 * MySQL or MariaDB server when connection settings are supplied. STEPS lists step 2 before step 1,
 * but step 2 inserts into the table step 1 creates, so migrate must order steps by version. Row
 * counts show whether a step ran, and MAX(version) in the {p}schema table shows which version was
 * recorded. All SQL text passes through database.sql, which fills in {p} and {table}. The tests
 * also check that a failing step is rolled back and named, and that bad settings raise
 * DatabaseException with a readable description.
 */
package co.callavan.xteleport.core.db;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DatabaseTest {

    /** Step 2 inserts a row, so a step that runs twice shows as two rows. */
    private static final List<SchemaStep> STEPS = List.of(
        SchemaStep.of(2, "a row", "INSERT INTO {p}items (name) VALUES ('once')"),
        SchemaStep.of(1, "items", "CREATE TABLE IF NOT EXISTS {p}items (name VARCHAR(32) NOT NULL PRIMARY KEY){table}"));

    @TempDir
    Path folder;

    @Test
    void sqliteMigratesOnceAcrossRestarts() throws Exception {
        // The sub folder doesn't exist beforehand, so opening must cope with a missing parent
        // folder.
        Path file = folder.resolve("sub/test.db");
        StorageSettings settings = StorageSettings.defaults("t_");
        Database first = Database.open(settings, file);
        first.migrate(STEPS);
        assertEquals("SQLite (" + file + ")", first.description());
        // A second Database on the same file acts as a restart, and its migrate must find version
        // 2 already applied.
        Database second = Database.open(settings, file);
        second.migrate(STEPS);
        // Exactly one row and version 2 recorded mean each step ran once.
        assertEquals(1, count(second, "SELECT COUNT(*) FROM {p}items"));
        assertEquals(2, count(second, "SELECT MAX(version) FROM {p}schema"));
        // A later step runs on the next start, and only it.
        second.migrate(List.of(STEPS.get(0), STEPS.get(1),
            SchemaStep.of(3, "another row", "INSERT INTO {p}items (name) VALUES ('later')")));
        // Only step 3 ran, adding 'later' for 2 rows, since steps 1 and 2 were already recorded.
        assertEquals(2, count(second, "SELECT COUNT(*) FROM {p}items"));
        // The insert-ignore of the existing 'once' writes 0 rows instead of failing on the primary
        // key.
        assertEquals(0, insertIgnored(second));
    }

    @Test
    void failedStepIsUndoneAndNamed() throws Exception {
        Database database = Database.open(StorageSettings.defaults("t_"), folder.resolve("test.db"));
        // Step 2 carries two statements and the second is invalid, so the whole step fails.
        DatabaseException error = assertThrows(DatabaseException.class, () -> database.migrate(List.of(STEPS.get(1),
            SchemaStep.of(2, "broken", "INSERT INTO {p}items (name) VALUES ('x')", "NOT SQL"))));
        assertTrue(error.getMessage().contains("version 2 (broken)"), error.getMessage());
        // The valid insert from the failed step was undone with it, leaving 0 rows and only
        // version 1 recorded.
        assertEquals(0, count(database, "SELECT COUNT(*) FROM {p}items"));
        assertEquals(1, count(database, "SELECT MAX(version) FROM {p}schema"));
    }

    @Test
    void sqlFillsPrefixAndTableOptions() throws Exception {
        Database database = Database.open(StorageSettings.defaults("xt_"), folder.resolve("test.db"));
        // With default SQLite settings, {p} becomes xt_ and {table} becomes empty.
        assertEquals("CREATE TABLE xt_homes (a INT)", database.sql("CREATE TABLE {p}homes (a INT){table}"));
    }

    @Test
    void unreachableOrUnknownDatabaseIsReported() {
        // Nothing answers on loopback port 1, so open fails, and the message shows host, port and
        // database.
        StorageSettings none = new StorageSettings("mysql", "127.0.0.1", 1, "minecraft", "root", "", "t_");
        DatabaseException error = assertThrows(DatabaseException.class, () -> Database.open(none, folder));
        assertTrue(error.getMessage().contains("MySQL (127.0.0.1:1/minecraft)"), error.getMessage());
        // An unsupported type name also fails at open.
        StorageSettings unknown = new StorageSettings("postgres", "", 1, "", "", "", "t_");
        assertThrows(DatabaseException.class, () -> Database.open(unknown, folder));
    }

    /** Runs against the MariaDB or MySQL server named by XT_MYSQL_* (see .ci/mariadb.sh); skipped without one. */
    @Test
    void mysqlMigratesOnceAndIgnoresDuplicates() throws Exception {
        String host = setting("XT_MYSQL_HOST");
        // assumeTrue skips the test, rather than failing it, when no host is configured.
        assumeTrue(host != null && !host.isBlank(), "XT_MYSQL_HOST is not set");
        // A fresh prefix each run, so earlier runs' tables don't count.
        StorageSettings settings = new StorageSettings("mysql", host, Integer.parseInt(setting("XT_MYSQL_PORT")),
            setting("XT_MYSQL_DATABASE"), setting("XT_MYSQL_USER"), setting("XT_MYSQL_PASSWORD"),
            "t" + System.currentTimeMillis() + "_");
        Database database = Database.open(settings, folder);
        database.migrate(STEPS);
        // A second open and migrate must find the schema already at version 2.
        Database.open(settings, folder).migrate(STEPS);
        assertEquals(1, count(database, "SELECT COUNT(*) FROM {p}items"));
        assertEquals(0, insertIgnored(database));
        try (Connection connection = database.connect()) {
            // Drops this run's tables so they don't stay on the server.
            connection.createStatement().execute(database.sql("DROP TABLE {p}items, {p}schema"));
        }
        // The same server with a wrong password must produce a message that points at the
        // credentials.
        StorageSettings wrong = new StorageSettings("mysql", host, settings.port(), settings.database(),
            settings.username(), "wrong", "t_");
        assertTrue(assertThrows(DatabaseException.class, () -> Database.open(wrong, folder)).getMessage()
            .contains("username and password"));
    }

    private static String setting(String name) {
        // A system property wins; otherwise the environment variable is used, giving null when
        // neither is set.
        return System.getProperty(name, System.getenv(name));
    }

    /** Inserts 'once' again with the dialect's insert-ignore, and returns the rows written. */
    private static int insertIgnored(Database database) throws SQLException {
        // insertIgnore supplies the dialect's leading words of the statement, and the rest is
        // shared by both dialects.
        try (Connection connection = database.connect(); PreparedStatement insert = connection.prepareStatement(
            database.sql(database.dialect().insertIgnore() + " INTO {p}items (name) VALUES (?)"))) {
            insert.setString(1, "once");
            return insert.executeUpdate();
        }
    }

    private static int count(Database database, String sql) throws SQLException {
        try (Connection connection = database.connect();
             ResultSet result = connection.createStatement().executeQuery(database.sql(sql))) {
            // COUNT and MAX always return exactly one row, so the result of next isn't checked.
            result.next();
            return result.getInt(1);
        }
    }
}
