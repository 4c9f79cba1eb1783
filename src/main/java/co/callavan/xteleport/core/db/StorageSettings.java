package co.callavan.xteleport.core.db;

import co.callavan.xteleport.core.config.Comment;
import co.callavan.xteleport.core.config.Range;

/**
 * Where a plugin keeps its data: an SQLite file in its folder, or a MySQL (or MariaDB) server.
 */
public record StorageSettings(
        @Comment("sqlite (a file in the plugin folder) or mysql (MySQL or MariaDB).")
        String type,
        @Comment("The MySQL server; the rest are only read with type mysql.")
        String host,
        @Range(min = 1, max = 65_535)
        int port,
        String database,
        String username,
        String password,
        @Comment("Put before every table's name, so several plugins can share one database.")
        String tablePrefix
) {

    /** SQLite, with a MySQL server on this machine filled in for whoever switches. */
    public static StorageSettings defaults(String tablePrefix) {
        return new StorageSettings("sqlite", "localhost", 3306, "minecraft", "root", "", tablePrefix);
    }
}
