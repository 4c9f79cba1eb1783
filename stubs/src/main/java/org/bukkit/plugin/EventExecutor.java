// Stand-in for the Paper API's org.bukkit.plugin.EventExecutor, for the stand-in server in stubs/.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Calls one listener method with an event. */
@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
