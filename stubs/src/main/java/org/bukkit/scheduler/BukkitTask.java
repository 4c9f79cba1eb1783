// Stand-in for the Paper API's org.bukkit.scheduler.BukkitTask, for the stand-in server in stubs/.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    void cancel();
}
