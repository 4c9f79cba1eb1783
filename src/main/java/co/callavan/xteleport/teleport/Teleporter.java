package co.callavan.xteleport.teleport;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.api.TeleportResult;
import co.callavan.xteleport.api.TeleportType;
import co.callavan.xteleport.api.event.PreTeleportEvent;
import co.callavan.xteleport.api.event.TeleportEvent;
import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.config.XTConfig;
import co.callavan.xteleport.core.hook.VaultEconomy;
import co.callavan.xteleport.core.player.Warmups;
import co.callavan.xteleport.core.text.Durations;
import co.callavan.xteleport.core.text.Message;
import co.callavan.xteleport.core.text.Placeholders;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Carries a teleport out: the chosen cooldown and warmup durations, the bypass
 * permissions, Vault costs, the {@link PreTeleportEvent} / {@link TeleportEvent}
 * pair, the safety scan, the performed {@code move} — and the message for every one
 * of those ways to go wrong.
 *
 * <p>Callers hand over a supplier that produces the destination.</p>
 */
public final class Teleporter {

    public static final String WARMUP_BYPASS = "xteleport.warmup.bypass";
    public static final String COOLDOWN_BYPASS = "xteleport.cooldown.bypass";
    public static final String COST_BYPASS = "xteleport.cost.bypass";

    /**
     * Thrown when a destination can't be used; carries the message to show the player.
     */
    public static final class NoDestination extends RuntimeException {

        private final transient Message message;

        public NoDestination(Message message) {
            // No message, no cause, no suppression and no stack trace, which keeps this cheap to
            // throw as a way to report a refusal.
            super(null, null, false, false);
            this.message = message;
        }
    }

    private final XTeleport plugin;
    private final Warmups warmups;
    private final Cooldowns cooldowns = new Cooldowns();
    private final VaultEconomy economy = new VaultEconomy();

    /** Outcomes not reported yet, so {@link #clear()} can complete them as cancelled. */
    private final Set<CompletableFuture<TeleportResult>> unfinished = ConcurrentHashMap.newKeySet();

    /** Set the first time a cost is refused for want of an economy, so the console is warned once. */
    private volatile boolean warnedEconomy;

    public Teleporter(XTeleport plugin) {
        this.plugin = plugin;
        this.warmups = new Warmups(plugin);
    }

    public Cooldowns cooldowns() {
        return cooldowns;
    }

    /** Whether {@code player} is in a warmup right now. */
    public boolean warmingUp(UUID player) {
        return warmups.waiting(player);
    }

    /**
     * Drops every trip that is waiting to go, completing each as cancelled.
     */
    public void clear() {
        warmups.clear();
        // This iterates a snapshot, since completing a trip removes it from unfinished through its
        // whenComplete.
        for (CompletableFuture<TeleportResult> trip : List.copyOf(unfinished)) {
            trip.complete(TeleportResult.CANCELLED);
        }
        unfinished.clear();
    }

    /** How a kind of teleport behaves: which cooldown, what cost, and what to say on arrival. */
    public record Trip(
            TeleportType type,
            String cooldownKey,
            int cooldown,
            double cost,
            /** Negative defers to the global warmup. */
            int warmup,
            boolean checkSafe,
            /** Who pays, when it isn't the mover. */
            Player payer,
            Message arrived,
            TagResolver... placeholders) {

        /** A trip run on the config table, deferring its warmup to the global default. */
        public static Trip of(TeleportType type, String cooldownKey, Settings.Travel travel,
                boolean checkSafe, Message arrived, TagResolver... placeholders) {
            // A null payer means the entrant pays.
            return new Trip(type, cooldownKey, travel.cooldown(), travel.cost(),
                    /* defer to the global warmup */ -1, checkSafe, null, arrived, placeholders);
        }

        /** The same trip, paid for by somebody else. */
        public Trip paidBy(Player player) {
            return new Trip(type, cooldownKey, cooldown, cost, warmup, checkSafe,
                    player, arrived, placeholders);
        }
    }

    private XTConfig.TeleportMessages messages() {
        return plugin.config().messages().teleport();
    }

    private static Player payer(Trip trip, Player entrant) {
        return trip.payer() == null ? entrant : trip.payer();
    }

    /**
     * What a trip owes its payer. Nothing when its cost is off, or its payer is
     * exempt.
     */
    private double cost(Trip trip, Player entrant) {
        // The bypass permission is checked on the payer, not on the entrant.
        return trip.cost() > 0 && !payer(trip, entrant).hasPermission(COST_BYPASS)
                ? trip.cost() : 0;
    }

    private String money(double amount) {
        String formatted = economy.format(amount);
        // When the economy can't format the amount, whole amounts lose their decimals: 5.0 shows
        // "5", 2.5 shows "2.5".
        return formatted != null ? formatted
                : amount == Math.rint(amount) ? Long.toString((long) amount) : Double.toString(amount);
    }

    /**
     * Everything that is cheap to refuse before any destination is tracked down.
     * Returns the refusal, or {@code null} to proceed.
     */
    public TeleportResult precheck(Player entrant, Trip trip) {
        Player payer = payer(trip, entrant);
        // The cooldown belongs to the payer, so a trip paid by someone else is gated on their
        // cooldown.
        if (onCooldown(payer, trip.cooldownKey())) {
            return TeleportResult.ON_COOLDOWN;
        }
        double cost = cost(trip, entrant);
        if (cost > 0) {
            if (!economy.ready()) {
                noEconomy(payer);
                return TeleportResult.CANT_AFFORD;
            }
            // This only checks the balance; the money is taken in go, after the warmup and safety
            // scan.
            if (!economy.has(payer, cost)) {
                messages().cantAfford().send(payer, Placeholders.text("cost", money(cost)));
                return TeleportResult.CANT_AFFORD;
            }
        }
        return null;
    }

    /** Refuses a trip whose cooldown is still running, saying how long it has left. */
    public boolean onCooldown(Player player, String cooldownKey) {
        // An empty key means the trip has no cooldown.
        if (cooldownKey.isEmpty() || player.hasPermission(COOLDOWN_BYPASS)) {
            return false;
        }
        Duration left = cooldowns.remaining(player.getUniqueId(), cooldownKey);
        if (left.isZero()) {
            return false;
        }
        // Round up to the next whole second.
        messages().cooldown().send(player, Placeholders.text(
                "time", Durations.format(left.plusMillis(999L))));
        return true;
    }

    /** Refuses a paid trip for want of an economy, warning the console once. */
    private void noEconomy(Player player) {
        messages().noEconomy().send(player);
        if (!warnedEconomy) {
            warnedEconomy = true;
            plugin.getLogger().warning(economy.installed()
                    ? "A teleport has a cost, but no economy plugin is registered with Vault. Install one, or set the costs to 0."
                    : "A teleport has a cost, but Vault isn't installed. Install Vault and an economy plugin, or set the costs to 0.");
        }
    }

    /**
     * Runs the trip end to end: cooldown, cost, warmup, safety and move.
     *
     * @param destination produces where to go; it may take as long as it needs
     */
    public CompletableFuture<TeleportResult> teleport(Player entrant, Trip trip,
                                                      Supplier<CompletableFuture<Location>> destination) {
        CompletableFuture<TeleportResult> result = new CompletableFuture<>();

        // A refused trip returns an already completed future and is never tracked in unfinished.
        TeleportResult refusal = precheck(entrant, trip);
        if (refusal != null) {
            result.complete(refusal);
            return result;
        }

        // The trip is tracked so clear() can cancel it, and it leaves the set on any completion,
        // cancelled included.
        unfinished.add(result);
        result.whenComplete((outcome, failure) -> unfinished.remove(result));

        XTConfig config = plugin.config();
        // The bypass forces 0. Otherwise the trip's own warmup applies when it is 0 or more, and a
        // negative one takes the configured default.
        int warmup = entrant.hasPermission(WARMUP_BYPASS) ? 0
                : trip.warmup() >= 0 ? trip.warmup() : config.teleports().warmup();

        if (warmup > 0) {
            messages().warmup().send(entrant, Placeholders.text("seconds", warmup));
        }
        warmups.start(entrant,
                Warmups.Warmup.of(warmup, player -> arrive(player, trip, destination, result))
                        .countdown(messages().countdown())
                        .cancelOnDamage(config.teleports().cancelOnDamage())
                        .onCancel((player, cause) -> {
                            switch (cause) {
                                case MOVED -> messages().movedCancelled().send(player);
                                case DAMAGED -> messages().damageCancelled().send(player);
                                default -> {}
                            }
                            // Every cancel cause completes as CANCELLED, but only MOVED and
                            // DAMAGED tell the player why.
                            result.complete(TeleportResult.CANCELLED);
                        }));
        return result;
    }

    /**
     * Finds the destination, checks it, and carries the player there on their own
     * region thread.
     */
    private void arrive(Player entrant, Trip trip, Supplier<CompletableFuture<Location>> destination,
                        CompletableFuture<TeleportResult> result) {
        CompletableFuture<Location> found;
        try {
            // The destination is only produced once the warmup is over. A synchronous throw
            // becomes a failed future.
            found = destination.get();
        } catch (RuntimeException e) {
            found = CompletableFuture.failedFuture(e);
        }

        found.whenComplete((location, gone) -> {
            // This unwraps CompletionException so a NoDestination thrown inside a chained stage is
            // still recognised.
            Throwable cause = gone instanceof CompletionException wrapped && wrapped.getCause() != null
                    ? wrapped.getCause() : gone;
            if (cause instanceof NoDestination refused) {
                onPlayer(entrant, () -> refused.message.send(entrant), () -> {});
                // The result completes right away, not after the message has been sent on the
                // player's thread.
                result.complete(TeleportResult.FAILED);
            } else if (cause != null || location == null) {
                onPlayer(entrant, () -> messages().failed().send(entrant), () -> {});
                result.complete(TeleportResult.FAILED);
            } else if (!location.isWorldLoaded()) {
                onPlayer(entrant, () -> messages().unsafe().send(entrant), () -> {});
                result.complete(TeleportResult.UNSAFE);
            } else if (trip.checkSafe() && plugin.config().teleports().checkSafe()) {
                Safety.check(plugin, plugin::loadChunk, location, plugin.config().teleports().maxFall())
                        .whenComplete((safe, scanFailure) -> {
                            if (scanFailure != null) {
                                plugin.getLogger().log(Level.WARNING,
                                        "Couldn't check a teleport's destination", scanFailure);
                            }
                            // A scan that threw is logged and then treated as unsafe.
                            if (scanFailure == null && Boolean.TRUE.equals(safe)) {
                                // If the player is retired before the move can run, the trip
                                // fails.
                                onPlayer(entrant, () -> go(entrant, trip, location, result),
                                        () -> result.complete(TeleportResult.FAILED));
                            } else {
                                onPlayer(entrant, () -> messages().unsafe().send(entrant), () -> {});
                                result.complete(TeleportResult.UNSAFE);
                            }
                        });
            } else {
                onPlayer(entrant, () -> go(entrant, trip, location, result),
                        () -> result.complete(TeleportResult.FAILED));
            }
        });
    }

    /** Lets plugins have their say, moves the entrant, and reports what happened. */
    private void go(Player entrant, Trip trip, Location destination,
                    CompletableFuture<TeleportResult> result) {
        // The player may have left during the warmup or the search, or clear() may have
        // cancelled the trip meanwhile: then nobody is charged or moved.
        if (result.isDone() || !entrant.isOnline()) {
            result.complete(TeleportResult.FAILED);
            return;
        }

        // The event is built only when something listens. Listeners get a copy, so changing it
        // doesn't change where the player goes.
        if (PreTeleportEvent.getHandlerList().getRegisteredListeners().length > 0) {
            PreTeleportEvent forPlugins = new PreTeleportEvent(entrant, destination.clone(), trip.type());
            Bukkit.getPluginManager().callEvent(forPlugins);
            if (forPlugins.isCancelled()) {
                result.complete(TeleportResult.BLOCKED);
                return;
            }
        }

        // Cost and payer are worked out again here, after the event allows the trip, because
        // permissions or balance may have changed since precheck.
        double cost = cost(trip, entrant);
        Player payer = payer(trip, entrant);
        if (cost > 0) {
            if (!economy.ready()) {
                noEconomy(payer);
                result.complete(TeleportResult.CANT_AFFORD);
                return;
            }
            if (!economy.take(payer, cost)) {
                messages().cantAfford().send(payer, Placeholders.text("cost", money(cost)));
                result.complete(TeleportResult.CANT_AFFORD);
                return;
            }
            messages().paid().send(payer, Placeholders.text("cost", money(cost)));
        }

        // The origin is captured before the move, for the TeleportEvent.
        Location from = entrant.getLocation();
        CompletableFuture<Boolean> moved;
        try {
            // A synchronous throw from move becomes a failed future, so the refund path below
            // still runs.
            moved = plugin.move(entrant, destination);
        } catch (RuntimeException e) {
            moved = CompletableFuture.failedFuture(e);
        }
        moved.whenComplete((ok, moveFailure) -> {
            if (moveFailure == null && Boolean.TRUE.equals(ok)) {
                // The cooldown starts only after a successful move. It is keyed to the payer.
                cooldowns.start(payer.getUniqueId(), trip.cooldownKey(), trip.cooldown());
                onPlayer(entrant, () -> {
                    trip.arrived().send(entrant, trip.placeholders());
                    if (TeleportEvent.getHandlerList().getRegisteredListeners().length > 0) {
                        Bukkit.getPluginManager().callEvent(
                                new TeleportEvent(entrant, from, destination.clone(), trip.type()));
                    }
                }, () -> {});
                // The result completes without waiting for the arrival message and event on the
                // player's thread.
                result.complete(TeleportResult.TELEPORTED);
            } else {
                if (moveFailure != null) {
                    plugin.getLogger().log(Level.WARNING, "A teleport failed", moveFailure);
                }
                // A refund is only made when money was taken, and the refund message only when the
                // economy accepted it.
                if (cost > 0 && economy.give(payer, cost)) {
                    messages().refunded().send(payer, Placeholders.text("cost", money(cost)));
                }
                onPlayer(entrant, () -> messages().failed().send(entrant), () -> {});
                result.complete(TeleportResult.FAILED);
            }
        });
    }

    /**
     * Run on the player's region thread. If the player is gone,
     * {@code retired} fires instead.
     */
    public void onPlayer(Player player, Runnable ready, Runnable retired) {
        if (Bukkit.isOwnedByCurrentRegion(player)) {
            ready.run();
            return;
        }
        // A null from the player's scheduler means the task wasn't scheduled, so retired runs here
        // instead.
        if (player.getScheduler().run(plugin, task -> ready.run(), retired) == null) {
            retired.run();
        }
    }

    /**
     * Where the player currently stands, read on their region thread.
     * Completes with {@code null} if the player is gone.
     */
    public CompletableFuture<Location> whereIs(Player player) {
        CompletableFuture<Location> spot = new CompletableFuture<>();
        onPlayer(player,
                () -> spot.complete(player.isOnline() ? player.getLocation() : null),
                () -> spot.complete(null));
        return spot;
    }
}
