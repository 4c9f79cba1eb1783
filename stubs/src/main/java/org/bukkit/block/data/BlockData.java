// Stand-in for the Paper API's org.bukkit.block.data.BlockData, for the stand-in server in stubs/.
package org.bukkit.block.data;

/** The state of a block beyond its type. */
public interface BlockData {
}
