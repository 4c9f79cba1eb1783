// Stand-in for the Paper API's org.bukkit.block.Biome, for the stand-in server in stubs/.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A biome, known by its key: two biomes with one key are equal. */
public interface Biome extends Keyed {

    /**
     * Only these eleven biomes have constants in this stub, unlike Paper's Biome, which has many
     * more, such as FOREST.
     */
    Biome PLAINS = of("plains");
    Biome DESERT = of("desert");
    Biome OCEAN = of("ocean");
    Biome DEEP_OCEAN = of("deep_ocean");
    Biome WARM_OCEAN = of("warm_ocean");
    Biome LUKEWARM_OCEAN = of("lukewarm_ocean");
    Biome DEEP_LUKEWARM_OCEAN = of("deep_lukewarm_ocean");
    Biome COLD_OCEAN = of("cold_ocean");
    Biome DEEP_COLD_OCEAN = of("deep_cold_ocean");
    Biome FROZEN_OCEAN = of("frozen_ocean");
    Biome DEEP_FROZEN_OCEAN = of("deep_frozen_ocean");

    private static Biome of(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return new Biome() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public boolean equals(Object other) {
                return other instanceof Biome biome && key.equals(biome.getKey());
            }

            @Override
            public int hashCode() {
                return key.hashCode();
            }

            @Override
            public String toString() {
                return key.toString();
            }
        };
    }
}
