// Stand-in for the Paper API's org.bukkit.event.Cancellable, for the stand-in server in stubs/.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
