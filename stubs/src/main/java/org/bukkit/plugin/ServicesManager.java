// Stand-in for the Paper API's org.bukkit.plugin.ServicesManager, for the stand-in server in stubs/.
package org.bukkit.plugin;

/** Services that plugins provide to each other, such as an economy. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    void unregisterAll(Plugin plugin);

    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);

    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
