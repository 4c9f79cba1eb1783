// Stand-in for the Paper API's org.bukkit.configuration.ConfigurationSection, for the stand-in server in stubs/.
package org.bukkit.configuration;

import java.util.Set;

/** Values under dotted paths such as {@code spawns.default.x}. */
public interface ConfigurationSection {

    /** The keys of this section; with {@code deep}, the paths of everything under it too. */
    Set<String> getKeys(boolean deep);

    /** Whether the path has a value, counting defaults. */
    boolean contains(String path);

    /** Whether the path has a value of its own (or a default, when defaults are copied). */
    boolean isSet(String path);

    /** The value, else its default, else null. */
    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    void addDefault(String path, Object value);

    String getString(String path);

    /** The value as text, or {@code def} when there is none. */
    String getString(String path, String def);

    /** The number at the path, or 0 when it isn't one. */
    double getDouble(String path);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);
}
