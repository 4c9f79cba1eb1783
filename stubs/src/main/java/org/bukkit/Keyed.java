// Stand-in for the Paper API's org.bukkit.Keyed, for the stand-in server in stubs/.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
