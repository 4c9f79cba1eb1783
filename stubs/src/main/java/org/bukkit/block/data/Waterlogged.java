// Stand-in for the Paper API's org.bukkit.block.data.Waterlogged, for the stand-in server in stubs/.
package org.bukkit.block.data;

/** Block data of a block that can hold water as well as itself. */
public interface Waterlogged extends BlockData {
    boolean isWaterlogged();
}
