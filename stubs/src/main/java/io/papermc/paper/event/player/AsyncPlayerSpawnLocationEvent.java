// Stand-in for the Paper API's io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent, for the stand-in server in stubs/.
package io.papermc.paper.event.player;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Called off the server thread while a player connects, to choose where they appear. */
public class AsyncPlayerSpawnLocationEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private Location spawnLocation;
    private final boolean newPlayer;

    public AsyncPlayerSpawnLocationEvent(Location spawnLocation, boolean newPlayer) {
        super(true);
        this.spawnLocation = spawnLocation;
        this.newPlayer = newPlayer;
    }

    /** Whether the player has never joined this server before. */
    public boolean isNewPlayer() {
        return newPlayer;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location location) {
        this.spawnLocation = location;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
