/*
 * Registers `/rtp` when enabled and runs it. The target world is the argument, else the configured
 * default, else the player's own world, and it must pass `plugin.rtp().allowed`. Before searching,
 * the trip is prechecked and a separate search cooldown is consulted and then started. A
 * per-player search slot is claimed with `begin` and released with `end` once the search future
 * completes, including when `find` throws. The result is teleported to on the player's thread.
 */
package co.callavan.xteleport.command;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.api.TeleportType;
import co.callavan.xteleport.config.XTConfig;
import co.callavan.xteleport.core.Setup;
import co.callavan.xteleport.core.command.CommandFailure;
import co.callavan.xteleport.core.command.CommandSpec;
import co.callavan.xteleport.core.command.Completions;
import co.callavan.xteleport.core.command.Invocation;
import co.callavan.xteleport.rtp.Search;
import co.callavan.xteleport.teleport.Teleporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import static co.callavan.xteleport.core.text.Placeholders.text;
import static org.bukkit.permissions.PermissionDefault.TRUE;

/// `/rtp` — searches for a random safe spot (see [Search]) and teleports there.
public final class RtpCommand {

    /// The cooldown slot the search spends, separate from the teleport's own.
    public static final String SEARCH_COOLDOWN = "rtp-search";

    /**
     * Source of config, the rtp service and the teleporter, read on each use.
     */
    private final XTeleport plugin;
    /**
     * Kept so both trips are built from the same `/rtp` command settings.
     */
    private final XTConfig.Commands commands;

    private RtpCommand(final XTeleport plugin, final XTConfig.Commands commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    public static void register(final Setup setup, final XTeleport plugin, final XTConfig.Commands commands) {
        // A disabled command registers nothing at all.
        if (!commands.rtp().enabled()) {
            return;
        }
        final var rtp = new RtpCommand(plugin, commands);
        setup.command(CommandSpec.named("rtp", commands.rtp())
            .permissionDefault(TRUE)
            .description("Teleport to a random safe spot.")
            .usage("/rtp [world]")
            .completes(rtp::completeWorlds)
            .executes(rtp::rtp));
    }

    private XTConfig.RtpMessages messages() {
        return plugin.config().messages().rtp();
    }

    private void rtp(final Invocation invocation) {
        final var player = invocation.player();
        var requested = invocation.arg(0);
        // The default world applies only when no argument was given and the configured name is not
        // blank.
        if (requested == null && !plugin.config().rtp().defaultWorld().isBlank()) {
            requested = plugin.config().rtp().defaultWorld();
        }
        // An unknown world name yields null and falls into the not-allowed reply, showing the name
        // as typed.
        final var target = requested == null ? player.getWorld() : Bukkit.getWorld(requested);
        final var shown = requested == null ? player.getWorld().getName() : requested;
        // A null result means not allowed. A non-null value is passed to `find` as the search
        // settings for that world.
        final var wild = target == null ? null : plugin.rtp().allowed(player, target);
        if (wild == null) {
            throw new CommandFailure(messages().worldNotAllowed(), text("world", shown));
        }

        final var trip = Teleporter.Trip.of(TeleportType.RTP, "rtp", commands.rtp(), false, messages().teleported());
        // The trip is checked before any search is paid for.
        if (plugin.teleporter().precheck(player, trip) != null) {
            return;
        }

        final var uid = player.getUniqueId();
        // The search cooldown is checked unless a search is already running.
        if (!plugin.rtp().searching(uid) && plugin.teleporter().onCooldown(player, SEARCH_COOLDOWN)) {
            return;
        }

        // Any outcome other than already-searching or busy lets the search proceed.
        switch (plugin.rtp().begin(uid)) {
            case ALREADY -> throw new CommandFailure(messages().alreadySearching());
            case BUSY -> throw new CommandFailure(messages().busy());
            default -> {}
        }

        // Started before the search, so a failed or fruitless search still spends the cooldown.
        plugin.teleporter().cooldowns().start(uid, SEARCH_COOLDOWN, plugin.config().rtp().searchCooldown());
        messages().searching().send(player);

        CompletableFuture<Search.Found> found;
        // A synchronous throw is turned into a failed future so the same completion path releases
        // the search slot.
        try {
            found = plugin.rtp().find(target, wild);
        } catch (final RuntimeException failure) {
            found = CompletableFuture.failedFuture(failure);
        }
        found.whenComplete((at, failure) -> {
            // The slot is released first, on whatever thread completed the search, before any
            // reply or teleport.
            plugin.rtp().end(uid);
            if (failure != null) {
                plugin.getLogger().log(java.util.logging.Level.WARNING, "An /rtp search failed", failure);
            }
            plugin.teleporter().onPlayer(player, () -> {
                // A failure and a search that found nothing get the same not-found reply.
                if (failure != null || at == null) {
                    messages().notFound().send(player);
                    return;
                }

                final var location = at.location();
                // The second trip adds world and floored block coordinates for the teleported
                // message.
                plugin.teleporter().teleport(player,
                    Teleporter.Trip.of(TeleportType.RTP, "rtp", commands.rtp(), false, messages().teleported(),
                        Replies.where(target.getName(), location.getX(), location.getY(), location.getZ())),
                    () -> CompletableFuture.completedFuture(location));
            }, () -> {});
        });
    }

    /// Only the worlds this player may use for `/rtp`.
    private List<String> completeWorlds(final CommandSender sender, final String[] arguments) {
        // Only the first argument is completed, and only for players, since `allowed` needs a
        // player.
        if (arguments.length != 1 || !(sender instanceof Player player)) {
            return List.of();
        }

        final List<String> worlds = new ArrayList<>();
        for (final var world : Bukkit.getWorlds()) {
            // Uses the same `allowed` check as the command, so only usable worlds are offered.
            if (plugin.rtp().allowed(player, world) != null) {
                worlds.add(world.getName());
            }
        }
        return Completions.matching(arguments[0], worlds);
    }
}
