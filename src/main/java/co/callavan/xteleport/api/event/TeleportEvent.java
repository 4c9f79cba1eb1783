package co.callavan.xteleport.api.event;

import co.callavan.xteleport.api.TeleportType;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called once a player has been sent somewhere by anything in xTeleport.
 *
 * <p>
 * Not cancellable.
 */
public final class TeleportEvent extends PlayerEvent {

    /**
     * This list is kept apart from other events' lists, so its listeners only get teleports.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location from;
    private final Location to;
    private final TeleportType type;

    /** Builds the event, there is no reason for another plugin to call this. */
    public TeleportEvent(Player player, Location from, Location to, TeleportType type) {
        super(player);
        this.from = from;
        this.to = to;
        this.type = type;
    }

    /** A copy of where they stood. */
    public Location getFrom() {
        // Both getters clone on each call, so no listener can alter the stored locations or what
        // later listeners see.
        return from.clone();
    }

    /** A copy of where they are now. */
    public Location getTo() {
        return to.clone();
    }

    /** What kind of teleport this was. */
    public TeleportType getType() {
        return type;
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
