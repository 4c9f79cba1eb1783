// Stand-in for the Paper API's org.bukkit.Registry, for the stand-in server in stubs/.
package org.bukkit;

/** The keyed values of one kind, such as the biomes; the server provides them. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    T get(NamespacedKey key);
}
