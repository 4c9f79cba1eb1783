package co.callavan.xteleport.storage;

import co.callavan.xteleport.core.db.SchemaStep;

import java.util.List;

/**
 * The table definitions. {@code {p}} and {@code {table}} are filled in
 * by the database when a step runs.
 */
final class Schema {

    private Schema() {
    }

    /**
     * The place columns shared by homes, warps and the spawn. The
     * {@code server} column scopes a place; the store reads and writes
     * only the empty scope.
     */
    private static final String PLACE = "server VARCHAR(64) NOT NULL DEFAULT '', world VARCHAR(255) NOT NULL,"
        + " x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, pitch FLOAT NOT NULL,"
        + " created BIGINT NOT NULL";

    /**
     * Warps and the spawn are keyed by (server, name_key), so each scope holds one of each name.
     * Homes are keyed by (owner, name_key) alone, so a player has one home per name across all
     * scopes. name_key holds Store.key of the name, and name holds the spelling as given.
     */
    static final List<SchemaStep> STEPS = List.of(
        // Each name appears once per player.
        SchemaStep.of(1, "homes, warps, the spawn and players' settings",
            "CREATE TABLE IF NOT EXISTS {p}homes (owner CHAR(36) NOT NULL, name_key VARCHAR(32) NOT NULL,"
                + " name VARCHAR(32) NOT NULL, " + PLACE + ", PRIMARY KEY (owner, name_key)){table}",
            "CREATE TABLE IF NOT EXISTS {p}warps (name_key VARCHAR(32) NOT NULL, name VARCHAR(32) NOT NULL, " + PLACE
                + ", PRIMARY KEY (server, name_key)){table}",
            "CREATE TABLE IF NOT EXISTS {p}spawns (name_key VARCHAR(32) NOT NULL, name VARCHAR(32) NOT NULL, " + PLACE
                + ", PRIMARY KEY (server, name_key)){table}",
            // Only non-default values are stored: a missing row is the
            // default (TPA allowed).
            "CREATE TABLE IF NOT EXISTS {p}players (uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + " tpa_off INT NOT NULL DEFAULT 0){table}")
    );
}
