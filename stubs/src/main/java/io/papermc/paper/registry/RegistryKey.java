// Stand-in for the Paper API's io.papermc.paper.registry.RegistryKey, for the stand-in server in stubs/.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

/** Names one registry, and the type of its values. */
public interface RegistryKey<T> extends Keyed {

    RegistryKey<Biome> BIOME = create("worldgen/biome");

    private static <T> RegistryKey<T> create(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return new RegistryKey<>() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return key.toString();
            }
        };
    }
}
