package co.callavan.xteleport.api;

/**
 * How a particular teleport gets paid for and delayed.
 *
 * @param warmupSeconds   seconds to stand still first, or {@code -1}
 *                        to use what the config says for the kind of
 *                        teleport this is
 * @param cooldownKey     a token per cooldown (so {@code kit} and {@code shop}
 *                        wait separately), or empty for none
 * @param cooldownSeconds length of that wait
 * @param cost            fee in the economy, or {@code 0} for free
 * @param checkSafe       refuse spots with nothing to stand on
 */
public record TeleportOptions(
        int warmupSeconds,
        String cooldownKey,
        int cooldownSeconds,
        double cost,
        boolean checkSafe
) {

    /**
     * Warmup from the config, no cooldown, no cost, safety checked.
     */
    public static TeleportOptions defaults() {
        // -1 leaves the warmup to the config, and the empty key means no cooldown at all.
        return new TeleportOptions(-1, "", 0, 0, true);
    }

    public TeleportOptions {
        // NaN fails every comparison, so cost < 0 alone would let it through. -1 is the lowest
        // warmup allowed because it stands for "use the config".
        if (warmupSeconds < -1 || cooldownSeconds < 0 || cost < 0 || Double.isNaN(cost))
            throw new IllegalArgumentException("Negative warmup, cooldown or cost");

        // A null token is treated the same as none.
        cooldownKey = cooldownKey == null ? "" : cooldownKey;
    }

    /** The same options with a fixed warmup. */
    public TeleportOptions warmup(int seconds) {
        // Each of these builds a new record, so the compact constructor checks the changed value
        // again and the original is left as it was.
        return new TeleportOptions(seconds, cooldownKey, cooldownSeconds, cost, checkSafe);
    }

    /** The same options on the given cooldown, keyed apart from every other. */
    public TeleportOptions cooldown(String key, int seconds) {
        // A null key becomes empty here, which turns the cooldown off whatever seconds are given.
        return new TeleportOptions(warmupSeconds, key, seconds, cost, checkSafe);
    }

    /** The same options charging this much. */
    public TeleportOptions cost(double cost) {
        return new TeleportOptions(warmupSeconds, cooldownKey, cooldownSeconds, cost, checkSafe);
    }

    /** The same options with the safety check turned on or off. */
    public TeleportOptions checkSafe(boolean check) {
        return new TeleportOptions(warmupSeconds, cooldownKey, cooldownSeconds, cost, check);
    }
}
