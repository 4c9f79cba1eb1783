package co.callavan.xteleport.core.config;

/**
 * Turns a value the config file holds into a {@code T} and back. A type carries its codec as a
 * {@code public static final Codec CODEC} field, which the config reads and writes it through.
 */
public interface Codec<T> {

    /** Reads the value, throwing {@link IllegalArgumentException} with a reason to refuse it. */
    T decode(Object raw);

    /** What the file holds for the value: a string, number, boolean, list or map. */
    Object encode(T value);
}
