// Stand-in for the Paper API's org.bukkit.event.HandlerList, for the stand-in server in stubs/.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept in priority order. */
public class HandlerList {

    /** Every list made, so a listener or plugin can be removed from all of them at once. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.unregister(listener));
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(registered -> registered.getListener() == listener)) bake();
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(registered -> registered.getPlugin() == plugin)) bake();
    }

    /** The listeners, LOWEST priority first and in registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    private void bake() {
        // A stable sort keeps registration order among listeners of one priority.
        baked = listeners.stream()
                .sorted(Comparator.comparingInt(registered -> registered.getPriority().getSlot()))
                .toArray(RegisteredListener[]::new);
    }
}
