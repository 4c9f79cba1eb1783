// Stand-in for the Paper API's org.bukkit.Tag, for the stand-in server in stubs/.
package org.bukkit;

import java.util.Set;

/** A named group of values, such as every bed. */
public interface Tag<T extends Keyed> extends Keyed {

    Tag<Material> BEDS = materials("beds", Material.RED_BED, Material.WHITE_BED);
    Tag<Material> CLIMBABLE = materials("climbable", Material.LADDER, Material.VINE);
    Tag<Material> LEAVES = materials("leaves", Material.OAK_LEAVES);

    boolean isTagged(T item);

    Set<T> getValues();

    private static Tag<Material> materials(String name, Material... members) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        Set<Material> values = Set.of(members);
        return new Tag<>() {
            @Override
            public boolean isTagged(Material item) {
                return values.contains(item);
            }

            @Override
            public Set<Material> getValues() {
                return values;
            }

            @Override
            public NamespacedKey getKey() {
                return key;
            }
        };
    }
}
