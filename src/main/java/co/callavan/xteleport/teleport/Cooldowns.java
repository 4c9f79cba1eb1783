package co.callavan.xteleport.teleport;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Per-type command cooldowns, tracked independently of warmups.
 *
 * <p>Deadlines are wall-clock millis. Entries for offline players linger until
 * {@link #prune()} clears them.</p>
 */
public final class Cooldowns {

    /** The current wall-clock time in millis. */
    private final LongSupplier clock;

    /**
     * Player id to cooldown key to deadline in wall-clock millis. Both levels are concurrent maps,
     * so start, remaining and prune may run on different threads.
     */
    private final Map<UUID, Map<String, Long>> until = new ConcurrentHashMap<>();

    public Cooldowns() {
        this(System::currentTimeMillis);
    }

    Cooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    /** The time a {@code key} cooldown still has to run, or {@link Duration#ZERO}. */
    public Duration remaining(UUID player, String key) {
        Map<String, Long> deadlines = until.get(player);
        Long deadline = deadlines == null ? null : deadlines.get(key);
        // A missing entry counts as 0 left. A passed deadline gives a negative value, which is
        // reported as ZERO. For example, deadline 10_000 at now 9_400 leaves 600 ms.
        long left = deadline == null ? 0 : deadline - clock.getAsLong();
        return left > 0 ? Duration.ofMillis(left) : Duration.ZERO;
    }

    /** Starts a cooldown of {@code seconds}; a non-positive length or an empty key starts nothing. */
    public void start(UUID player, String key, int seconds) {
        if (seconds <= 0 || key.isEmpty()) {
            return;
        }
        // The 1000L widens before multiplying, so a large seconds value can't overflow int. For
        // example, 3_000_000 s gives 3_000_000_000 ms. The put runs inside compute, so prune can't
        // drop the player's map between its creation and the put.
        until.compute(player, (id, deadlines) -> {
            Map<String, Long> map = deadlines == null ? new ConcurrentHashMap<>() : deadlines;
            map.put(key, clock.getAsLong() + seconds * 1000L);
            return map;
        });
    }

    /** Drops cooldowns that have expired, and the players who have none left. */
    public void prune() {
        long now = clock.getAsLong();
        until.values().forEach(deadlines -> deadlines.values().removeIf(ends -> ends <= now));
        // This runs after the expiry sweep, so players emptied by this pass are dropped now, not
        // on the next prune. Each check and removal is one computeIfPresent, atomic with start.
        until.keySet().forEach(player -> until.computeIfPresent(player,
                (id, deadlines) -> deadlines.isEmpty() ? null : deadlines));
    }

    /** How many players are being tracked. */
    int players() {
        return until.size();
    }
}
