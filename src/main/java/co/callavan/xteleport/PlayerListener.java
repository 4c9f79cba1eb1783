package co.callavan.xteleport;

import co.callavan.xteleport.core.ListenerModule;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The edges of a player's visit: their homes are fetched when they join, and per-player state
 * is let go of when they leave.
 */
final class PlayerListener extends ListenerModule {

    private final XTeleport plugin;

    PlayerListener(XTeleport plugin) {
        super(plugin);
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after every other plugin has had its say; these handlers only read the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onJoin(PlayerJoinEvent event) {
        // Before storage is ready there is nothing to fetch; the startup load prefetches online
        // players once the server data arrives.
        if (plugin.store().ready()) {
            plugin.homes().of(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onQuit(PlayerQuitEvent event) {
        var who = event.getPlayer().getUniqueId();
        plugin.homes().forget(who);
        plugin.homeLimits().forget(who);
        plugin.requests().forget(who);
        // Cooldowns aren't dropped for the leaving player; the whole set is pruned instead.
        plugin.teleporter().cooldowns().prune();
    }
}
