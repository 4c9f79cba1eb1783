package co.callavan.xteleport.core.db;

import java.util.List;

/**
 * One change to the tables, applied once: {@link Database#migrate} runs the steps newer than the
 * version it recorded, in order. The statements may use {@code {p}} and {@code {table}}.
 */
public record SchemaStep(int version, String description, List<String> statements) {

    public static SchemaStep of(int version, String description, String... statements) {
        return new SchemaStep(version, description, List.of(statements));
    }
}
