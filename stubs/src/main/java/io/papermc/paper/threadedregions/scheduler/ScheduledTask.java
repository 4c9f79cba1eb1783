// Stand-in for the Paper API's io.papermc.paper.threadedregions.scheduler.ScheduledTask, for the stand-in server in stubs/.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** A task handed to one of the schedulers. */
public interface ScheduledTask {

    Plugin getOwningPlugin();

    /** Stops the task from running (again); says what the cancel found. */
    CancelledState cancel();

    boolean isCancelled();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED,
        NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY
    }
}
