package co.callavan.xteleport.core;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** A module that is a listener: its {@code @EventHandler} methods hear events while it is enabled. */
public abstract class ListenerModule implements Module, Listener {

    private final Plugin plugin;

    protected ListenerModule(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }
}
