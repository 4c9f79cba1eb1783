/*
 * Sets where a player appears on joining and after dying to the stored spawn, as the spawn
 * settings ask. Both handlers read the spawn through storedSpawn and change nothing when it is
 * absent. Join placement happens in Paper's async spawn-location event, before the player is in
 * the world.
 */
package co.callavan.xteleport;

import co.callavan.xteleport.api.Warp;
import co.callavan.xteleport.config.XTConfig;
import co.callavan.xteleport.core.ListenerModule;

import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Where a player arrives on joining, and where they come back after dying, as the spawn
 * settings ask.
 */
final class SpawnListener extends ListenerModule {

    private final XTeleport plugin;

    SpawnListener(XTeleport plugin) {
        super(plugin);
        this.plugin = plugin;
    }

    /**
     * Answers null when no spawn is stored, so the caller keeps the server's own location.
     */
    private Location storedSpawn() {
        Warp spawn = plugin.places().storedSpawn();
        return spawn == null ? null : spawn.location();
    }

    @EventHandler(priority = EventPriority.HIGH)
    void onSpawnLocation(AsyncPlayerSpawnLocationEvent event) {
        XTConfig.Spawn setting = plugin.config().spawn();
        // onEveryJoin applies to anyone; onFirstJoin alone covers only players the event reports
        // as new.
        if (setting.onEveryJoin() || (setting.onFirstJoin() && event.isNewPlayer())) {
            Location at = storedSpawn();
            if (at != null) event.setSpawnLocation(at);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    void onRespawn(PlayerRespawnEvent event) {
        // Only a death respawn is redirected; a bed or respawn-anchor spawn keeps its own
        // location.
        if (!plugin.config().spawn().onRespawn()
                || event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH
                || event.isBedSpawn()
                || event.isAnchorSpawn()) return;
        Location at = storedSpawn();
        if (at != null) event.setRespawnLocation(at);
    }

}
