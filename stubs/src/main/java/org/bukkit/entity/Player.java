// Stand-in for the Paper API's org.bukkit.entity.Player, for the stand-in server in stubs/.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {

    boolean canSee(Player player);

    /** Sends the player the commands they may use again, after commands or permissions changed. */
    void updateCommands();
}
