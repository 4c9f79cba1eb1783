package co.callavan.xteleport;

import co.callavan.xteleport.api.Home;
import co.callavan.xteleport.api.RtpSettings;
import co.callavan.xteleport.api.TeleportOptions;
import co.callavan.xteleport.api.TeleportResult;
import co.callavan.xteleport.api.TeleportType;
import co.callavan.xteleport.api.Warp;
import co.callavan.xteleport.api.XTeleportApi;
import co.callavan.xteleport.core.text.Message;
import co.callavan.xteleport.home.Homes;
import co.callavan.xteleport.rtp.Search;
import co.callavan.xteleport.teleport.Teleporter;
import co.callavan.xteleport.warp.Places;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

/**
 * The public API, published as a Bukkit service at enable. A dependent plugin teleports a player
 * with its own cooldown, cost, warmup, and safety checks, reads the cooldown a feature set, lists
 * or sets a player's homes, lists warps or the spawn, and finds a safe random spot, all without
 * ever touching the internals.
 */
final class Api implements XTeleportApi, co.callavan.xteleport.core.Module {

    private final XTeleport plugin;

    Api(XTeleport plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        plugin.getServer().getServicesManager()
            .register(XTeleportApi.class, this, plugin, ServicePriority.Normal);
    }

    @Override
    public void disable() {
        plugin.getServer().getServicesManager().unregister(XTeleportApi.class, this);
    }

    @Override
    public CompletableFuture<TeleportResult> teleport(
        Player player,
        Location target,
        TeleportOptions options
    ) {
        // Location is mutable, so a copy is taken; later changes to the caller's object can't move
        // the destination.
        final Location where = target.clone();
        // The caller's options become a PLUGIN trip; the caller supplies its own cooldown key,
        // cost, warmup and safety check.
        Teleporter.Trip trip = new Teleporter.Trip(
            TeleportType.PLUGIN,
            options.cooldownKey(),
            options.cooldownSeconds(),
            options.cost(),
            options.warmupSeconds(),
            options.checkSafe(),
            null,
            Message.empty()
        );
        // This separate future lets the fallback below answer even when the teleport never starts.
        var result = new CompletableFuture<TeleportResult>();
        // The teleport is started through onPlayer; if that can't run it, the result is FAILED.
        plugin.teleporter().onPlayer(
            player,
            () -> plugin.teleporter()
                    .teleport(player, trip, () -> CompletableFuture.completedFuture(where))
                    .whenComplete((teleported, failure) -> {
                        // A failed teleport fails the returned future rather than answering
                        // FAILED, so callers can tell an error from a refusal.
                        if (failure != null) {
                            result.completeExceptionally(failure);
                        } else {
                            result.complete(teleported);
                        }
                    }),
            () -> result.complete(TeleportResult.FAILED)
        );
        return result;
    }

    @Override
    public Duration cooldown(UUID player, String key) {
        return plugin.teleporter().cooldowns().remaining(player, key);
    }

    @Override
    public Optional<List<Home>> cachedHomes(UUID player) {
        return plugin.homes().cached(player).map(Homes.Loaded::list);
    }

    @Override
    public CompletableFuture<List<Home>> homes(UUID player) {
        return plugin.homes().of(player).thenApply(Homes.Loaded::list);
    }

    @Override
    public CompletableFuture<Boolean> setHome(UUID player, String name, Location at) {
        // A bad name or an unloaded world answers false without touching storage. Checking the
        // world first means getWorld() below has a world to name.
        if (!Homes.validName(name) || !at.isWorldLoaded()) {
            return CompletableFuture.completedFuture(false);
        }
        Home home = new Home(
            player,
            name,
            at.getWorld().getName(),
            at.getX(),
            at.getY(),
            at.getZ(),
            at.getYaw(),
            at.getPitch()
        );
        // An offline player's permissions can't be read, so for them only the name and world count.
        Player online = plugin.getServer().getPlayer(player);
        if (online == null) {
            return plugin.homes().set(home);
        }
        // As with /sethome: at the limit a new name answers false, and moving an existing home
        // (same name, any case) is not counted.
        int limit = plugin.homeLimits().of(online, plugin.config().homes());
        return plugin.homes().of(player).thenCompose(homes ->
            homes.home(name).isEmpty() && homes.homes().size() >= limit
                ? CompletableFuture.completedFuture(false)
                : plugin.homes().set(home));
    }

    @Override
    public CompletableFuture<Boolean> deleteHome(UUID player, String name) {
        return plugin.homes().delete(player, name);
    }

    @Override
    public int homeLimit(Player player) {
        return plugin.homeLimits().cached(player, plugin.config().homes());
    }

    @Override
    public List<Warp> warps() {
        return plugin.places().warps();
    }

    @Override
    public Optional<Warp> warp(String name) {
        return plugin.places().warp(name);
    }

    @Override
    public CompletableFuture<Boolean> setWarp(String name, Location at) {
        // Warp names follow the same rule as home names.
        if (!Homes.validName(name) || !at.isWorldLoaded()) {
            return CompletableFuture.completedFuture(false);
        }
        return plugin.places().setWarp(Places.of(name, at));
    }

    @Override
    public CompletableFuture<Boolean> deleteWarp(String name) {
        // Before warps have loaded the delete goes through; once loaded, a missing warp answers false.
        if (plugin.places().loaded() && plugin.places().warp(name).isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        return plugin.places().deleteWarp(name);
    }

    @Override
    public Optional<Location> spawn() {
        // A copy is returned so a caller can't move the stored spawn; no spawn set gives empty.
        return Optional.ofNullable(plugin.places().spawn()).map(Location::clone);
    }

    @Override
    public CompletableFuture<Optional<Location>> findSafeLocation(World world, RtpSettings settings) {
        // Answer empty when the search can't start.
        if (plugin.rtp().begin(null) != Search.Start.STARTED) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // A call that throws still frees the slot taken above.
        CompletableFuture<Search.Found> found;
        try {
            found = plugin.rtp().find(world, settings);
        } catch (RuntimeException failure) {
            // Every STARTED begin gets exactly one end: here when find throws, in handle below
            // otherwise.
            plugin.rtp().end(null);
            return CompletableFuture.failedFuture(failure);
        }
        // handle runs on success and on failure alike, so the slot is always freed; a failed
        // search answers empty rather than failing.
        return found.handle((result, failure) -> {
            plugin.rtp().end(null);
            return result == null ? Optional.empty() : Optional.of(result.location());
        });
    }
}
