// Stand-in for the Paper API's org.bukkit.event.EventException, for the stand-in server in stubs/.
package org.bukkit.event;

/** Wraps what a listener threw. */
public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
