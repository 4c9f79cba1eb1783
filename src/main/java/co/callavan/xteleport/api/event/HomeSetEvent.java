package co.callavan.xteleport.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called before a player's home is saved. Cancelling it keeps the home
 * from being saved.
 */
public final class HomeSetEvent extends PlayerEvent implements Cancellable {

    /**
     * One list for the whole class, returned both by getHandlers and by the static getHandlerList
     * that Bukkit looks up on the event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final String name;
    private final Location location;
    private final boolean replacing;
    /**
     * Starts false. A listener that sets it to true stops the home from being saved.
     */
    private boolean cancelled;

    /** Builds the event, there is no reason for another plugin to call this. */
    public HomeSetEvent(Player player, String name, Location location, boolean replacing) {
        super(player);
        this.name = name;
        this.location = location;
        this.replacing = replacing;
    }

    /** The name it is saved under. */
    public String getName() {
        return name;
    }

    /** A copy of where it points. */
    public Location getLocation() {
        // Cloned so a listener that moves the returned Location can't change where the home is
        // saved.
        return location.clone();
    }

    /**
     * Whether this moves a home that is already there, {@code false}
     * means it takes a new slot towards the player's limit.
     */
    public boolean isReplacing() {
        return replacing;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** Required by the event system */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
