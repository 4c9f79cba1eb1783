package co.callavan.xteleport.core;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Runs work on the right thread: a player's own, the global region's, or off the server's. */
public final class Tasks {

    private final Plugin plugin;

    Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs on the sender's thread: a player's entity scheduler, or the global region for the
     * console. Nothing runs for a player who has left.
     */
    public void sender(CommandSender sender, Runnable work) {
        if (sender instanceof Player player) {
            player.getScheduler().run(plugin, task -> work.run(), null);
        } else {
            Bukkit.getGlobalRegionScheduler().execute(plugin, work);
        }
    }

    /** Runs off the server's threads. */
    public void async(Runnable work) {
        Bukkit.getAsyncScheduler().runNow(plugin, task -> work.run());
    }
}
