// Stand-in for the Paper API's org.bukkit.scheduler.BukkitScheduler, for the stand-in server in stubs/.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** The main-thread scheduler; on the stand-in server, the global region's thread. */
public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
