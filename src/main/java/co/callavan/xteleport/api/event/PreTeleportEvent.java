package co.callavan.xteleport.api.event;

import co.callavan.xteleport.api.TeleportType;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called just before xTeleport moves a player, after the warmup and the safety check.
 * Cancelling it keeps the player where they are.
 */
public final class PreTeleportEvent extends PlayerEvent implements Cancellable {

    /**
     * One list for the whole class, returned both by getHandlers and by the static getHandlerList
     * that Bukkit looks up on the event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location to;
    private final TeleportType type;
    /**
     * Starts false. A listener that sets it to true stops the teleport.
     */
    private boolean cancelled;

    /** Builds the event, there is no reason for another plugin to call this. */
    public PreTeleportEvent(Player player, Location to, TeleportType type) {
        super(player);
        this.to = to;
        this.type = type;
    }

    /** A copy of where they are going. */
    public Location getTo() {
        // Cloned so a listener that moves the returned Location can't change the destination.
        return to.clone();
    }

    /** What kind of teleport this is. */
    public TeleportType getType() {
        return type;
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
