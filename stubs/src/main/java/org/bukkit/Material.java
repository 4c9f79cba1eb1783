// Stand-in for the Paper API's org.bukkit.Material, for the stand-in server in stubs/.
package org.bukkit;

import java.util.Locale;

/**
 * The block types the plugin and the stand-in worlds use. Solid: blocks movement; occluding: a
 * full cube that blocks vision.
 */
public enum Material implements Keyed {
    /**
     * Far fewer constants than Paper's Material, so a name Paper knows but this list lacks fails
     * valueOf here.
     */
    AIR(false, false), CAVE_AIR(false, false), VOID_AIR(false, false),
    STONE(true, true), DIRT(true, true), GRASS_BLOCK(true, true), SHORT_GRASS(false, false),
    BEDROCK(true, true), NETHERRACK(true, true), END_STONE(true, true), SAND(true, true), GRAVEL(true, true),
    SOUL_SAND(true, true), MUD(true, true), FARMLAND(true, true), DIRT_PATH(true, true),
    MAGMA_BLOCK(true, true), RESPAWN_ANCHOR(true, true),
    OAK_LEAVES(true, false), CACTUS(true, false), CAMPFIRE(true, false), SOUL_CAMPFIRE(true, false),
    POINTED_DRIPSTONE(true, false), RED_BED(true, false), WHITE_BED(true, false),
    LADDER(false, false), VINE(false, false),
    WATER(false, false), LAVA(false, false), BUBBLE_COLUMN(false, false),
    FIRE(false, false), SOUL_FIRE(false, false), POWDER_SNOW(false, false),
    SWEET_BERRY_BUSH(false, false), WITHER_ROSE(false, false),
    KELP(false, false), KELP_PLANT(false, false), SEAGRASS(false, false), TALL_SEAGRASS(false, false);

    private final boolean solid;
    private final boolean occluding;

    Material(boolean solid, boolean occluding) {
        this.solid = solid;
        this.occluding = occluding;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isOccluding() {
        return occluding;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
