package co.callavan.xteleport.core.db;

/** What differs between the SQL of the databases a plugin can use. */
public enum Dialect {
    SQLITE("SQLite", "INSERT OR IGNORE", ""),
    // InnoDB for transactions; utf8mb4 so names keep every character a player can type.
    MYSQL("MySQL", "INSERT IGNORE", " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

    private final String title;
    private final String insertIgnore;
    private final String tableOptions;

    Dialect(String title, String insertIgnore, String tableOptions) {
        this.title = title;
        this.insertIgnore = insertIgnore;
        this.tableOptions = tableOptions;
    }

    /** The name shown to server owners. */
    public String title() {
        return title;
    }

    /** The insert that skips a row whose key already exists, instead of failing. */
    public String insertIgnore() {
        return insertIgnore;
    }

    /** Appended to each CREATE TABLE, where {@code {table}} stands. */
    public String tableOptions() {
        return tableOptions;
    }
}
