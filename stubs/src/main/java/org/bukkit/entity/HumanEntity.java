// Stand-in for the Paper API's org.bukkit.entity.HumanEntity, for the stand-in server in stubs/.
package org.bukkit.entity;

import org.bukkit.Location;

public interface HumanEntity extends Entity {

    /** Where the player would respawn: their bed or respawn anchor, or null when they have none. */
    Location getPotentialRespawnLocation();
}
