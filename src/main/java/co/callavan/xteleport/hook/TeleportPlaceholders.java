/*
 * Answers PlaceholderAPI lookups under the xteleport identifier. The warp count needs no player,
 * while cooldown, homes, home limit and request counts are each keyed by the requesting player's
 * UUID and read through the plugin's accessors.
 */
package co.callavan.xteleport.hook;

import co.callavan.xteleport.XTeleport;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * {@code %xteleport_warps%}, {@code %xteleport_homes%}, {@code %xteleport_homes_limit%},
 * {@code %xteleport_requests%} and {@code %xteleport_cooldown_<name>%} (whole seconds left).
 * Homes and limits are read from caches.
 */
public final class TeleportPlaceholders extends PlaceholderExpansion {

    private static final String COOLDOWN = "cooldown_";

    private final XTeleport plugin;

    public TeleportPlaceholders(XTeleport plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String getIdentifier() {
        return "xteleport";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public String getAuthor() {
        return "Xena Studios";
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (params.equals("warps")) {
            return Integer.toString(plugin.places().warps().size());
        }
        // Every placeholder below needs the player's UUID, so a null player gets empty text.
        if (offline == null) {
            return "";
        }
        if (params.startsWith(COOLDOWN)) {
            // Everything after the prefix is the command, so "cooldown_home" asks about "home".
            String command = params.substring(COOLDOWN.length());
            // Rounded up to whole seconds
            long seconds = (plugin.teleporter().cooldowns().remaining(offline.getUniqueId(), command).toMillis() + 999) / 1000;
            // For example, 1 ms left gives (1 + 999) / 1000 = 1, and 0 ms gives 0.
            return Long.toString(seconds);
        }
        return switch (params) {
            case "homes" -> plugin.homes().cached(offline.getUniqueId())
                    .map(loaded -> Integer.toString(loaded.homes().size()))
                    .orElse("0");
            case "homes_limit" -> {
                // A limit is only worked out for an online Player; anyone else gets empty text.
                if (offline instanceof Player player) {
                    int limit = plugin.homeLimits().cached(player, plugin.config().homes());
                    yield limit == Integer.MAX_VALUE ? "∞" : Integer.toString(limit);
                }
                yield "";
            }
            // The multiply uses a long, so a large expiry can't overflow int.
            case "requests" -> Integer.toString(plugin.requests()
                    .pending(offline.getUniqueId(), plugin.config().tpa().expireAfter() * 1000L).size());
            // Null tells PlaceholderAPI this placeholder isn't known here.
            default -> null;
        };
    }
}
