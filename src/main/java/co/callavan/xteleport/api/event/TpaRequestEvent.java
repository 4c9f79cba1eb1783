package co.callavan.xteleport.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called before a teleport request is sent; the player is whoever asks. Cancelling it drops the
 * request.
 */
public final class TpaRequestEvent extends PlayerEvent implements Cancellable {

    /**
     * One list for the whole class, returned both by getHandlers and by the static getHandlerList
     * that Bukkit looks up on the event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player target;
    private final boolean here;
    /**
     * Starts false. A listener that sets it to true stops the request from being sent.
     */
    private boolean cancelled;

    /** Builds the event, there is no reason for another plugin to call this. */
    public TpaRequestEvent(Player requester, Player target, boolean here) {
        super(requester);
        this.target = target;
        this.here = here;
    }

    /** Who is asked. */
    public Player getTarget() {
        return target;
    }

    /**
     * Whether this asks the target to come to the requester ({@code /tpahere}), {@code false}
     * for the requester going to the target ({@code /tpa}).
     */
    public boolean isHere() {
        return here;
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
