// Stand-in for the Paper API's org.bukkit.OfflinePlayer, for the stand-in server in stubs/.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();
}
