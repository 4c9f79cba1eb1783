// Stand-in for the Paper API's org.bukkit.plugin.ServicePriority, for the stand-in server in stubs/.
package org.bukkit.plugin;

/** Which of several providers of a service is used: the highest. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
