// Stand-in for the Paper API's org.bukkit.plugin.PluginManager, for the stand-in server in stubs/.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {

    /** Registers each {@code @EventHandler} method of the listener with its event's HandlerList. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the event's listeners in priority order. */
    void callEvent(Event event);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Throws IllegalArgumentException when a permission of that name is already registered. */
    void addPermission(Permission perm);

    void removePermission(String name);

    Permission getPermission(String name);
}
