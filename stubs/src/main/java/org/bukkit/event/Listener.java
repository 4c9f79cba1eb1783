// Stand-in for the Paper API's org.bukkit.event.Listener, for the stand-in server in stubs/.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
