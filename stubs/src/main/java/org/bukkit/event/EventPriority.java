// Stand-in for the Paper API's org.bukkit.event.EventPriority, for the stand-in server in stubs/.
package org.bukkit.event;

/** The order listeners are called in: LOWEST first, MONITOR last (only to watch the outcome). */
public enum EventPriority {
    LOWEST(0), LOW(1), NORMAL(2), HIGH(3), HIGHEST(4), MONITOR(5);

    private final int slot;

    EventPriority(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
