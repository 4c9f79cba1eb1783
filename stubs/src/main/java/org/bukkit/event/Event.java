// Stand-in for the Paper API's org.bukkit.event.Event, for the stand-in server in stubs/.
package org.bukkit.event;

/**
 * Something that happened, handed to the listeners of its class. Each concrete event class
 * keeps one static HandlerList, returned by getHandlers and a static getHandlerList.
 */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    /** An asynchronous event is called off the server thread. */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
