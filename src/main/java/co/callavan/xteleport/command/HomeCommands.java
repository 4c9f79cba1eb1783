/*
 * Registers the four home commands and runs each one against a player's stored homes. Handlers
 * load homes asynchronously through `withHomes` (own) or `withOthersHomes` (another player by
 * name), then continue on the sender's thread inside `guarded`, so a runtime failure becomes a
 * logged error and a reply. An argument with a colon after at least one character switches `/home`
 * and `/delhome` to another player's home, and the others permission is required before any lookup
 * starts. Writes go through `Replies.whenSaved`, so success replies follow only a completed save.
 * A bed destination is resolved by loading its chunk and re-checking the block on the region that
 * owns it.
 */
package co.callavan.xteleport.command;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.api.Home;
import co.callavan.xteleport.api.TeleportType;
import co.callavan.xteleport.api.event.HomeSetEvent;
import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.config.XTConfig;
import co.callavan.xteleport.core.Setup;
import co.callavan.xteleport.core.command.CommandFailure;
import co.callavan.xteleport.core.command.CommandSpec;
import co.callavan.xteleport.core.command.Completions;
import co.callavan.xteleport.core.command.Invocation;
import co.callavan.xteleport.core.player.Profiles;
import co.callavan.xteleport.core.text.ChatPages;
import co.callavan.xteleport.home.Homes;
import co.callavan.xteleport.teleport.Safety;
import co.callavan.xteleport.teleport.Teleporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

import static co.callavan.xteleport.core.text.Placeholders.click;
import static co.callavan.xteleport.core.text.Placeholders.text;
import static org.bukkit.permissions.PermissionDefault.TRUE;

/// The four home commands: `/sethome`, `/home`, `/delhome` and `/homes`.
///
/// Loaded homes are handed back on the player's (or sender's) thread; a bed is checked on the
/// region that owns it.
public final class HomeCommands {

    /**
     * Every lookup of config, storage, teleporter and tasks goes through this on each call, so no
     * config value is held in fields here.
     */
    private final XTeleport plugin;

    /**
     * Only `register` creates an instance, and that one instance is captured by the lambdas of all
     * four commands.
     */
    private HomeCommands(final XTeleport plugin) {
        this.plugin = plugin;
    }

    /**
     * Each command and its others permission are declared only when that command is enabled, so a
     * disabled command leaves its permission undeclared.
     */
    public static void register(final Setup setup, final XTeleport plugin, final XTConfig.Commands commands) {
        final var homes = new HomeCommands(plugin);

        if (commands.sethome().enabled()) {
            setup.command(CommandSpec.named("sethome", commands.sethome())
                .permissionDefault(TRUE)
                .description("Set a home where you stand.")
                .usage("/sethome [name]")
                .executes(homes::sethome));
        }

        // Completion for `/home` passes `withBed` true, so the bed name is offered alongside
        // stored homes.
        final var home = commands.home();
        if (home.enabled()) {
            // Completion also offers `player:home` for another player's homes.
            setup.command(CommandSpec.named("home", home)
                    .permissionDefault(TRUE)
                    .description("Teleport to one of your homes.")
                    .usage("/home [name]")
                    .completes((sender, args) -> args.length == 1
                        ? homes.completeHomes(sender, args[0], home.permissionOthers(), true)
                        : List.<String>of())
                    .executes(invocation -> homes.home(invocation, home)));
            // Defaults to operators, so other players need an explicit grant before `player:home`
            // works or completes.
            setup.permission(home.permissionOthers(), PermissionDefault.OP);
        }

        // Completion for `/delhome` passes `withBed` false, because the bed cannot be deleted.
        final var delhome = commands.delhome();
        if (delhome.enabled()) {
            setup.command(CommandSpec.named("delhome", delhome)
                    .permissionDefault(TRUE)
                    .description("Delete one of your homes.")
                    .usage("/delhome <name>")
                    .completes((sender, args) -> args.length == 1
                        ? homes.completeHomes(sender, args[0], delhome.permissionOthers(), false)
                        : List.<String>of())
                    .executes(invocation -> homes.delhome(invocation, delhome)));
            setup.permission(delhome.permissionOthers(), PermissionDefault.OP);
        }

        // The first argument of `/homes` may name a player, so it completes player names rather
        // than homes.
        final var listed = commands.homes();
        if (listed.enabled()) {
            setup.command(CommandSpec.named("homes", listed)
                    .permissionDefault(TRUE)
                    .description("List your homes.")
                    .usage("/homes [page]")
                    .completes((sender, args) -> args.length == 1
                        ? Completions.players(sender, args[0], listed.permissionOthers())
                        : List.<String>of())
                    .executes(invocation -> homes.homes(invocation, listed)));
            setup.permission(listed.permissionOthers(), PermissionDefault.OP);
        }
    }

    private XTConfig.HomeMessages messages() {
        return plugin.config().messages().homes();
    }

    private Teleporter teleporter() {
        return plugin.teleporter();
    }

    /// Loads `uid`'s homes and runs `action` on the player's own thread.
    private void withHomes(final Player player, final UUID uid, final Consumer<Homes.Loaded> action) {
        // A load failure sends the unavailable reply. Otherwise the action runs inside `guarded`
        // on the player's thread, with a no-op as the second callback to `onPlayer`.
        plugin.homes().of(uid).whenComplete((loaded, failure) -> teleporter().onPlayer(player,
            () -> {
                if (failure != null) {
                    plugin.config().messages().teleport().unavailable().send(player);
                } else {
                    guarded(player, () -> action.accept(loaded));
                }
            }, () -> {}));
    }

    /// Resolves `name` to a profile and its homes, then runs `action` on `sender`'s
    /// thread — unknown names are told the player never joined.
    private void withOthersHomes(final CommandSender sender, final String name,
            final BiConsumer<Profiles.Profile, Homes.Loaded> action) {
        // A lookup failure and an unknown name are handled alike: the never-joined reply is sent
        // on the sender's thread.
        plugin.profiles().byName(name).whenComplete((found, failure) -> {
            if (failure != null || found.isEmpty()) {
                plugin.tasks().sender(sender,
                    () -> messages().neverJoined().send(sender, text("player", name)));
                return;
            }

            // `found.get()` is safe here because an empty result returned above. Homes are loaded
            // by the profile's id, not by the typed name.
            plugin.homes().of(found.get().id()).whenComplete((loaded, loadFailure) ->
                plugin.tasks().sender(sender, () -> {
                    if (loadFailure != null) {
                        plugin.config().messages().teleport().unavailable().send(sender);
                    } else {
                        guarded(sender, () -> action.accept(found.get(), loaded));
                    }
                }));
        });
    }

    /// Runs deferred work, logging any failure and telling the sender it failed.
    private void guarded(final CommandSender sender, final Runnable action) {
        // Only `RuntimeException` is caught; errors still propagate.
        try {
            action.run();
        } catch (final RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "A home command failed", failure);
            plugin.config().messages().error().failed().send(sender);
        }
    }

    /// Resolves a `player:home` argument to one of another player's homes, as `/home` and
    /// `/delhome` accept it.
    private void othersHome(final Player viewer, final String request,
            final BiConsumer<Profiles.Profile, Home> found) {
        // Callers only come here when `indexOf(':') > 0`, so the name part is never empty. The
        // split is at the first colon: `alex:base` gives `alex` and `base`, `a:b:c` gives `a` and
        // `b:c`, and `alex:` looks up an empty home name.
        final var colon = request.indexOf(':');
        final var name = request.substring(0, colon);
        final var homeName = request.substring(colon + 1);

        withOthersHomes(viewer, name, (profile, homes) -> {
            final var home = homes.home(homeName);
            if (home.isEmpty()) {
                messages().notFoundOthers()
                    .send(viewer, text("player", profile.name()), text("home", homeName));
            } else {
                found.accept(profile, home.get());
            }
        });
    }

    private void sethome(final Invocation invocation) {
        final var player = invocation.player();
        // Throws before any argument is read, so an unready plugin never touches storage.
        Replies.requireReady(plugin);

        final var homesConfig = plugin.config().homes();
        // With no argument the configured default name is used, and it is validated like a typed
        // one.
        final var name = invocation.arg(0) == null ? homesConfig.defaultName() : invocation.arg(0);
        if (!Homes.validName(name)) {
            throw new CommandFailure(messages().badName());
        }
        // The bed's name is reserved while bed homes are on.
        if (homesConfig.bedHome() && name.equalsIgnoreCase(homesConfig.bedName())) {
            throw new CommandFailure(messages().reservedName(), text("home", name));
        }

        // The limit check needs the loaded count, so it runs inside the callback rather than
        // before the load.
        withHomes(player, player.getUniqueId(), homes -> {
            // Moving an existing home does not count against the limit.
            final var moving = homes.home(name).isPresent();
            final var limit = plugin.homeLimits().of(player, homesConfig);
            // With three homes and a limit of three, a new name is refused. Re-setting an existing
            // name still passes because `moving` is true.
            if (!moving && homes.homes().size() >= limit) {
                messages().limitReached().send(player, text("limit", limit));
                return;
            }

            // Read when the callback runs on the player's thread, so the saved spot is where the
            // player stands after the load, not when the command was typed.
            final var at = player.getLocation();
            // The event is only built when someone listens for it.
            if (HomeSetEvent.getHandlerList().getRegisteredListeners().length > 0) {
                // Listeners get a clone, so any change they make to it does not alter the position
                // that is saved.
                final var setEvent = new HomeSetEvent(player, name, at.clone(), moving);
                Bukkit.getPluginManager().callEvent(setEvent);
                if (setEvent.isCancelled()) {
                    return;
                }
            }
            // The world is stored by name with the exact coordinates and facing. The moved or set
            // reply is chosen by `moving` and sent only after the write completes.
            Replies.whenSaved(plugin, player,
                plugin.homes().set(new Home(player.getUniqueId(), name, at.getWorld().getName(),
                    at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch())),
                () -> (moving ? messages().moved() : messages().set()).send(player, text("home", name)));
        });
    }

    private void home(final Invocation invocation, final Settings.HomeCommand settings) {
        final var player = invocation.player();
        Replies.requireReady(plugin);

        final var request = invocation.arg(0);
        // Requires the colon after the first character, so `:base` is treated as one of the
        // player's own home names.
        if (request != null && request.indexOf(':') > 0) {
            // Checked before the other player's homes are loaded.
            invocation.require(settings.permissionOthers());
            othersHome(player, request, (profile, home) -> go(player, home, settings));
            return;
        }

        final var homesConfig = plugin.config().homes();
        withHomes(player, player.getUniqueId(), homes -> {
            // No name: the only home, else the default one, else the list to choose from.
            if (request == null) {
                // Exactly one home is used directly; otherwise the configured default name is
                // looked up. `getFirst()` is safe because the size is one.
                final var only = homes.homes().size() == 1
                    ? Optional.of(homes.list().getFirst())
                    : homes.home(homesConfig.defaultName());
                if (only.isPresent()) {
                    go(player, only.get(), settings);
                } else if (homes.homes().isEmpty()
                        && !(homesConfig.bedHome() && bedOf(player) != null)) {
                    messages().noHomes().send(player);
                } else {
                    list(player, player.getUniqueId(), player.getName(), homes, 1, false);
                }
                return;
            }

            // Stored homes are matched before the bed name, so a stored home with the bed's name
            // takes precedence over the bed.
            final var chosen = homes.home(request);
            if (chosen.isPresent()) {
                go(player, chosen.get(), settings);
            } else if (homesConfig.bedHome() && request.equalsIgnoreCase(homesConfig.bedName())) {
                bed(player, settings, homesConfig.bedName());
            } else {
                messages().notFound().send(player, text("home", request));
            }
        });
    }

    /// Where this player would respawn — a bed or a respawn anchor.
    private static Location bedOf(final Player player) {
        // Bukkit returns null when the player has no respawn point.
        return player.getPotentialRespawnLocation();
    }

    /// Teleports to a stored home. A home whose world is not loaded cannot be reached, so the
    /// world is named instead.
    private void go(final Player player, final Home home, final Settings.HomeCommand settings) {
        // A null location is read as an unloaded world, per this method's comment, and only the
        // stored world name is reported.
        final var destination = home.location();
        if (destination == null) {
            plugin.config().messages().teleport().worldMissing().send(player, text("world", home.world()));
            return;
        }
        // The destination is already known, so the supplier hands back a completed future.
        teleporter().teleport(player,
            Teleporter.Trip.of(TeleportType.HOME, "home", settings, true, messages().teleported(),
                text("home", home.name())),
            () -> CompletableFuture.completedFuture(destination));
    }

    /// Teleports to the player's bed or anchor, if it is in a loaded world.
    private void bed(final Player player, final Settings.HomeCommand settings, final String name) {
        // A missing bed and a bed in an unloaded world get the same no-bed reply.
        final var at = bedOf(player);
        if (at == null || !at.isWorldLoaded()) {
            messages().noBed().send(player);
            return;
        }

        // The bed spot is resolved lazily through `standOn`, which loads the chunk and re-checks
        // the block.
        teleporter().teleport(player,
            Teleporter.Trip.of(TeleportType.HOME, "home", settings, true, messages().teleported(),
                text("home", name)),
            () -> standOn(at));
    }

    /// Loads the bed's chunk and resolves to the spot on top of it, checked on the region that
    /// owns it; completes with `null` if the chunk could not be loaded.
    private CompletableFuture<Location> standOn(final Location bed) {
        // Chunk coordinates come from an arithmetic shift by four, which floors negatives: block x
        // -17 gives chunk -2, and z 35 gives chunk 2.
        final var world = bed.getWorld();
        final var destination = new CompletableFuture<Location>();
        Safety.ChunkLoader.safely(plugin::loadChunk, world, bed.getBlockX() >> 4,
                bed.getBlockZ() >> 4, true)
            .whenComplete((chunk, failure) -> {
                // A failed or empty chunk load completes with null rather than exceptionally.
                if (failure != null || chunk == null) {
                    destination.complete(null);
                    return;
                }

                // `NoDestination` from `onTop` is unchecked, so it is caught here and completes
                // the future exceptionally; completion always happens inside this runnable.
                final Runnable verify = () -> {
                    try {
                        destination.complete(onTop(bed, world));
                    } catch (final RuntimeException gone) {
                        destination.completeExceptionally(gone);
                    }
                };
                // Runs inline when this thread already owns the bed's region; otherwise it is
                // queued on that region's scheduler so the block is read on the right thread.
                if (Bukkit.isOwnedByCurrentRegion(bed)) {
                    verify.run();
                } else {
                    // The chunk load may complete on another thread than the owning region.
                    Bukkit.getRegionScheduler().execute(plugin, bed, verify);
                }
            });
        return destination;
    }

    /// The spot on top of the bed or anchor, if the block still is one.
    private Location onTop(final Location bed, final World world) {
        // The block is re-read because it may have been broken since the respawn location was
        // looked up.
        final var block = bed.getBlock();
        final var isBed = Tag.BEDS.isTagged(block.getType());
        if (!isBed && block.getType() != Material.RESPAWN_ANCHOR) {
            throw new Teleporter.NoDestination(messages().noBed());
        }

        // A bed's top is nine sixteenths of a block above its base, and an anchor is a full block.
        // For a block at y 64 that gives 64.5625 or 65.0, and x and z add 0.5 to centre on the
        // block.
        final var stand = isBed ? 0.5625 : 1.0;
        return new Location(world, block.getX() + 0.5, block.getY() + stand, block.getZ() + 0.5);
    }

    private void delhome(final Invocation invocation, final Settings.OthersCommand settings) {
        final var player = invocation.player();
        Replies.requireReady(plugin);

        final var request = invocation.arg(0);
        // A name is mandatory here; no default home is assumed for deletion.
        if (request == null) {
            throw invocation.usage();
        }

        // The delete uses the profile's id and the stored home's own name, not the typed text.
        if (request.indexOf(':') > 0) {
            invocation.require(settings.permissionOthers());
            othersHome(player, request, (profile, home) ->
                Replies.whenSaved(plugin, player, plugin.homes().delete(profile.id(), home.name()),
                    () -> messages().deletedOthers().send(player,
                        text("player", profile.name()), text("home", home.name()))));
            return;
        }

        withHomes(player, player.getUniqueId(), homes -> {
            // Existence is checked first, so an unknown name gets not-found without issuing a
            // write. The reply uses the stored name, while the delete uses the typed request.
            final var existing = homes.home(request);
            if (existing.isEmpty()) {
                messages().notFound().send(player, text("home", request));
                return;
            }

            Replies.whenSaved(plugin, player, plugin.homes().delete(player.getUniqueId(), request),
                () -> messages().deleted().send(player, text("home", existing.get().name())));
        });
    }

    private void homes(final Invocation invocation, final Settings.OthersCommand settings) {
        final var sender = invocation.sender();
        Replies.requireReady(plugin);

        final var argument = invocation.arg(0);
        // A first argument that is not a page number, nor the sender's own name, names a player.
        final var named = argument != null && !Replies.isNumber(argument)
            && !(sender instanceof Player self && self.getName().equalsIgnoreCase(argument));
        if (named) {
            invocation.require(settings.permissionOthers());
            // For another player the page is always the second argument.
            final var page = Replies.page(invocation.arg(1));
            withOthersHomes(sender, argument,
                (profile, homes) -> list(sender, profile.id(), profile.name(), homes, page, true));
            return;
        }

        final var player = invocation.player();
        // For the own list the page is the first argument if it is a number, else the second, so
        // `/homes Steve 2` typed by Steve shows page 2.
        final var page = Replies.page(Replies.isNumber(argument) ? argument : invocation.arg(1));
        withHomes(player, player.getUniqueId(),
            homes -> list(player, player.getUniqueId(), player.getName(), homes, page, false));
    }

    /// One listed line: a home or the bed.
    private record Entry(String name, String world, double x, double y, double z) {}

    /**
     * Builds the entries, sends an empty reply or a header, then the requested page with a click
     * command per entry.
     */
    private void list(final CommandSender sender, final UUID uid, final String name,
            final Homes.Loaded homes, final int page, final boolean others) {
        final var settings = plugin.config().homes();

        // In one's own list the bed comes first, followed by the stored homes.
        final List<Entry> entries = new ArrayList<>();
        // The bed is listed only in the sender's own list and only when it is in a loaded world.
        if (!others && settings.bedHome() && sender instanceof Player self) {
            final var at = bedOf(self);
            if (at != null && at.isWorldLoaded()) {
                entries.add(new Entry(settings.bedName(), at.getWorld().getName(),
                    at.getX(), at.getY(), at.getZ()));
            }
        }
        homes.list().forEach(owned -> entries.add(new Entry(owned.name(), owned.world(),
            owned.x(), owned.y(), owned.z())));

        // Checked after the bed was added, so a bed alone still produces a list.
        if (entries.isEmpty()) {
            if (others) {
                messages().noHomesOthers().send(sender, text("player", name));
            } else {
                messages().noHomes().send(sender);
            }
            return;
        }

        if (others) {
            // The count is of stored homes only; the bed entry is never counted.
            messages().headerOthers().send(sender, text("player", name),
                text("count", homes.homes().size()));
        } else {
            // A limit of `Integer.MAX_VALUE` is shown as ∞. A non-player sender gets 0, since no
            // per-player limit applies.
            final var limit = sender instanceof Player self ? plugin.homeLimits().of(self, settings) : 0;
            messages().header().send(sender, text("count", homes.homes().size()),
                text("limit", limit == Integer.MAX_VALUE ? "∞" : Integer.toString(limit)));
        }

        // Clicking runs `/home alex:base` for another player's home or `/home base` for one's own;
        // the bed entry's click goes through the bed path of `/home`.
        final var command = others ? "/home " + name + ":" : "/home ";
        final var paged = ChatPages.of(entries, page, settings.perPage());
        // `{page}` is left in the string for `ChatPages` to fill with the page number of each
        // navigation link.
        final var next = others ? "/homes " + name + " {page}" : "/homes {page}";
        ChatPages.lines(paged, entry -> messages().entry().chat(
            text("home", entry.name()),
            Replies.where(entry.world(), entry.x(), entry.y(), entry.z()),
            click("command", command + entry.name())
        ), messages().footer(), next).forEach(sender::sendMessage);
    }

    /// Home names to complete: the sender's own, or with a `player:` prefix another online
    /// player's. Only homes already cached are offered.
    private List<String> completeHomes(final CommandSender sender, final String prefix,
            final String permissionOthers, final boolean withBed) {
        // Non-players have no homes of their own and get no completions.
        if (!(sender instanceof Player player)) {
            return List.of();
        }

        final List<String> names = new ArrayList<>();
        final var colon = prefix.indexOf(':');
        // A blank permission string means no permission check at all.
        if (colon > 0 && (permissionOthers.isBlank() || sender.hasPermission(permissionOthers))) {
            final var who = Bukkit.getPlayerExact(prefix.substring(0, colon));
            // Hidden players are skipped, and only homes already in the cache are read; nothing is
            // loaded while typing.
            if (who != null && player.canSee(who)) {
                plugin.homes().cached(who.getUniqueId()).ifPresent(homes ->
                    homes.list().forEach(home -> names.add(who.getName() + ":" + home.name())));
            }
            // Returns here so the sender's own names are never mixed into a `player:` completion.
            return Completions.matching(prefix, names);
        }

        plugin.homes().cached(player.getUniqueId())
            .ifPresent(homes -> homes.list().forEach(home -> names.add(home.name())));
        final var homesConfig = plugin.config().homes();
        // `withBed` is true for `/home` and false for `/delhome`, so the bed name is only
        // offered where it can be used.
        if (withBed && homesConfig.bedHome()) {
            // Added after stored homes, so the bed name is offered even when the cache holds none.
            names.add(homesConfig.bedName());
        }
        return Completions.matching(prefix, names);
    }
}
