package co.callavan.xteleport.core.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * A plugin's database: an SQLite file in its folder, or a MySQL server (MariaDB serves the same
 * protocol and SQL).
 *
 * <p>There is no pool: every {@link #connect()} opens a new connection, which the caller closes. A
 * plugin runs its statements on one thread, so only one or two are ever open.</p>
 */
public final class Database {

    /** How long an SQLite connection waits for another's lock before failing, in milliseconds. */
    private static final String BUSY_TIMEOUT = "5000";

    /** How long to wait for a MySQL server, in milliseconds; an unreachable host would otherwise hang the open. */
    private static final String CONNECT_TIMEOUT = "10000";

    private final Dialect dialect;
    private final String url;
    private final Properties properties;
    private final String tablePrefix;
    private final String description;

    private Database(Dialect dialect, String url, Properties properties, String tablePrefix, String where) {
        this.dialect = dialect;
        this.url = url;
        this.properties = properties;
        this.tablePrefix = Objects.toString(tablePrefix, "");
        this.description = dialect.title() + " (" + where + ")";
    }

    /**
     * Opens the database the settings name, and connects once, so a wrong password or a server that
     * isn't running is reported at startup rather than at the first save.
     *
     * @param sqliteFile the file used when the type is sqlite; its folder is created
     * @throws DatabaseException for an unknown type, or a database that can't be reached
     */
    public static Database open(StorageSettings settings, Path sqliteFile) throws DatabaseException {
        Properties properties = new Properties();
        Database database;
        switch (Objects.toString(settings.type(), "").trim().toLowerCase(Locale.ROOT)) {
            case "sqlite" -> {
                try {
                    Files.createDirectories(sqliteFile.toAbsolutePath().getParent());
                } catch (IOException e) {
                    throw new DatabaseException("Couldn't create the folder of the SQLite database " + sqliteFile
                        + ": " + e.getMessage(), e);
                }
                properties.setProperty("busy_timeout", BUSY_TIMEOUT);
                database = new Database(Dialect.SQLITE, "jdbc:sqlite:" + sqliteFile, properties,
                    settings.tablePrefix(), sqliteFile.toString());
            }
            case "mysql" -> {
                // Credentials go as properties, not in the URL, so any character in them is safe.
                properties.setProperty("user", Objects.toString(settings.username(), ""));
                properties.setProperty("password", Objects.toString(settings.password(), ""));
                properties.setProperty("connectTimeout", CONNECT_TIMEOUT);
                String where = settings.host() + ":" + settings.port() + "/" + settings.database();
                database = new Database(Dialect.MYSQL, "jdbc:mysql://" + where, properties,
                    settings.tablePrefix(), where);
            }
            default -> throw new DatabaseException("Unknown storage type '" + settings.type()
                + "': use sqlite, or mysql for a MySQL or MariaDB server.");
        }
        try (Connection ignored = database.connect()) {
            return database;
        } catch (SQLException e) {
            throw database.failure("Couldn't connect to " + database.description, e);
        }
    }

    /**
     * Brings the tables up to date: runs, in version order, each step newer than the version
     * recorded in {@code {p}schema}, so a second start runs nothing again.
     *
     * @throws DatabaseException when a step fails; the steps before it stay applied
     */
    public void migrate(List<SchemaStep> steps) throws DatabaseException {
        SchemaStep step = null;
        try (Connection connection = connect()) {
            try (Statement create = connection.createStatement()) {
                create.executeUpdate(sql("CREATE TABLE IF NOT EXISTS {p}schema (version INT NOT NULL PRIMARY KEY,"
                    + " description VARCHAR(255) NOT NULL, applied BIGINT NOT NULL){table}"));
            }
            int version;
            try (Statement query = connection.createStatement();
                 ResultSet result = query.executeQuery(sql("SELECT MAX(version) FROM {p}schema"))) {
                // MAX of no rows is NULL, which getInt reads as 0: nothing applied yet.
                version = result.next() ? result.getInt(1) : 0;
            }
            for (SchemaStep next : steps.stream().sorted(Comparator.comparingInt(SchemaStep::version)).toList()) {
                if (next.version() > version) {
                    step = next;
                    apply(connection, next);
                }
            }
        } catch (SQLException e) {
            throw failure(step == null ? "Couldn't read the schema version of " + description
                : "Couldn't update " + description + " to version " + step.version() + " (" + step.description() + ")", e);
        }
    }

    /**
     * Runs one step and records its version in one transaction. SQLite undoes both on failure;
     * MySQL commits each CREATE or ALTER at once, which is why the steps use IF NOT EXISTS.
     */
    private void apply(Connection connection, SchemaStep step) throws SQLException {
        connection.setAutoCommit(false);
        try {
            try (Statement statement = connection.createStatement()) {
                for (String text : step.statements()) {
                    statement.execute(sql(text));
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(
                sql("INSERT INTO {p}schema (version, description, applied) VALUES (?, ?, ?)"))) {
                insert.setInt(1, step.version());
                insert.setString(2, step.description());
                insert.setLong(3, System.currentTimeMillis());
                insert.executeUpdate();
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /** A new connection, which the caller closes. */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url, properties);
    }

    /** Fills in {@code {p}}, the table prefix, and {@code {table}}, the dialect's table options. */
    public String sql(String statement) {
        return statement.replace("{p}", tablePrefix).replace("{table}", dialect.tableOptions());
    }

    public Dialect dialect() {
        return dialect;
    }

    /** Which database and where, for logs: {@code SQLite (plugins/xTeleport/xteleport.db)}. */
    public String description() {
        return description;
    }

    /** The driver's first line, with a hint for the two failures a server owner most often meets. */
    private DatabaseException failure(String what, SQLException e) {
        String reason = Objects.toString(e.getMessage(), e.toString()).lines().findFirst().orElse("");
        String state = Objects.toString(e.getSQLState(), "");
        if (state.startsWith("08")) {
            reason += " (is the server running, and are the host and port right?)";
        } else if (state.startsWith("28")) {
            reason += " (check the username and password)";
        }
        return new DatabaseException(what + ": " + reason, e);
    }
}
