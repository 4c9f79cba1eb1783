package co.callavan.xteleport.home;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.config.XTConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * The home limit a player has: the config default, a configured limit whose permission they hold,
 * or an {@code xteleport.homes.<number>} permission, whichever is highest.
 * {@code xteleport.homes.unlimited} means no limit.
 *
 * <p>Each worked-out limit is kept for {@link #FRESH_MILLIS}, so a later ask within that time skips
 * the permission walk.
 */
public final class HomeLimits {

    /** How long a worked-out limit is reused before working it out again. */
    static final long FRESH_MILLIS = 30_000L;

    /** Prefix of the numbered home-limit permissions. */
    private static final String NUMBERED = "xteleport.homes.";

    private record Known(int limit, long at) {
    }

    private final Map<UUID, Known> known = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public HomeLimits() {
        this(System::currentTimeMillis);
    }

    HomeLimits(LongSupplier clock) {
        this.clock = clock;
    }

    /** Works out {@code player}'s home limit now and keeps it. */
    public int of(Player player, XTConfig.Homes homes) {
        // Always works the limit out again and replaces the kept one, even if that one is still
        // fresh.
        int limit = workOut(player, homes);
        this.known.put(player.getUniqueId(), new Known(limit, this.clock.getAsLong()));
        return limit;
    }

    /** {@code player}'s kept home limit if recent enough, else a freshly worked-out one. */
    public int cached(Player player, XTConfig.Homes homes) {
        Known known = this.known.get(player.getUniqueId());
        // A limit kept at 1000 is reused up to 30999 and worked out again at 31000.
        if (known != null && this.clock.getAsLong() - known.at() < FRESH_MILLIS) {
            return known.limit();
        }
        return of(player, homes);
    }

    /** Forgets the kept limit of {@code uuid}. */
    public void forget(UUID uuid) {
        this.known.remove(uuid);
    }

    /** Forgets every kept limit. */
    public void clear() {
        this.known.clear();
    }

    static int workOut(Player player, XTConfig.Homes homes) {
        if (player.hasPermission(XTeleport.UNLIMITED_HOMES)) {
            // Integer.MAX_VALUE stands for no limit, so any home count is below it.
            return Integer.MAX_VALUE;
        }
        int limit = homes.defaultLimit();
        // Configured limits, checked by their own permission or else "group.<name>".
        for (Map.Entry<String, Settings.HomeLimit> entry : homes.limits().entrySet()) {
            // A blank permission falls back to the group, so the key "vip" is checked as
            // "group.vip".
            String perm = entry.getValue().permission().isBlank() ? "group." + entry.getKey()
                    : entry.getValue().permission();
            // Limits only raise the result and never lower the default. The permission is checked
            // only when the limit would be higher.
            if (entry.getValue().homes() > limit && player.hasPermission(perm)) {
                limit = entry.getValue().homes();
            }
        }
        // Numbered permissions, such as xteleport.homes.5.
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String perm = info.getPermission();
            // Permissions set to false, and ones outside the prefix, are skipped.
            // "xteleport.homes.unlimited" passes this check but counts as 0 below.
            if (!info.getValue() || !perm.startsWith(NUMBERED)) {
                continue;
            }
            // xteleport.homes.5 gives 5, and the highest number held wins.
            limit = Math.max(limit, number(perm.substring(NUMBERED.length())));
        }
        return limit;
    }

    /**
     * The number in a permission suffix, or 0 unless it is one to six digits, so a malformed
     * permission can't make {@link Integer#parseInt} throw.
     */
    static int number(String digits) {
        // Six digits at most is 999999, which always fits an int. "1234567" gives 0.
        if (digits.isEmpty() || digits.length() > 6) {
            return 0;
        }
        for (int i = 0; i < digits.length(); i++) {
            // Signs are refused here, so "-5" and "+5" give 0 rather than being parsed.
            if (!Character.isDigit(digits.charAt(i))) {
                return 0;
            }
        }
        return Integer.parseInt(digits);
    }
}
