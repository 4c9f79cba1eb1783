/*
 * Registers the six player-request teleport commands that are enabled in the command config. Every
 * executor and completer calls into one shared instance holding the plugin and the command
 * settings. A request goes into the plugin's request store under the target's id, but only after
 * checks on visibility, the target's toggle, duplicates and a precheck of the requester's trip,
 * plus an optional cancellable event. Answering takes the next pending request whose sender is
 * online. Accepting prechecks again inside teleporter.onPlayer, then either teleports or puts the
 * request back. Each store call is given the configured expiry in milliseconds.
 */
package co.callavan.xteleport.command;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.api.TeleportType;
import co.callavan.xteleport.api.event.TpaRequestEvent;
import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.config.XTConfig;
import co.callavan.xteleport.core.Setup;
import co.callavan.xteleport.core.command.CommandFailure;
import co.callavan.xteleport.core.command.CommandSpec;
import co.callavan.xteleport.core.command.Completions;
import co.callavan.xteleport.core.command.Invocation;
import co.callavan.xteleport.core.text.Placeholders;
import co.callavan.xteleport.teleport.Teleporter;
import co.callavan.xteleport.tpa.Requests;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/** Player-to-player teleport requests. */
public final class TpaCommands {
    private final XTeleport plugin;
    /**
     * Per-command settings; the tpa and tpahere entries also feed every Trip built by trip().
     */
    private final XTConfig.Commands commands;

    private TpaCommands(XTeleport plugin, XTConfig.Commands commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    /**
     * A command whose config entry is disabled is never registered. Each registered command here
     * defaults to granted permission.
     */
    public static void register(Setup setup, XTeleport plugin, XTConfig.Commands commands) {
        var service = new TpaCommands(plugin, commands);

        // tpa and tpahere share request(); only the boolean decides which side travels once the
        // request is accepted.
        if (commands.tpa().enabled()) {
            setup.command(CommandSpec.named("tpa", commands.tpa())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Ask to teleport to a player.")
                .usage("/tpa <player>")
                .completes(TpaCommands::completePlayers)
                .executes(c -> service.request(c, false)));
        }
        if (commands.tpahere().enabled()) {
            setup.command(CommandSpec.named("tpahere", commands.tpahere())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Ask a player to teleport to you.")
                .usage("/tpahere <player>")
                .completes(TpaCommands::completePlayers)
                .executes(c -> service.request(c, true)));
        }
        if (commands.tpaccept().enabled()) {
            setup.command(CommandSpec.named("tpaccept", commands.tpaccept())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Accept a teleport request.")
                .usage("/tpaccept [player]")
                .completes(service::completeRequests)
                .executes(c -> service.answer(c, true)));
        }
        if (commands.tpdeny().enabled()) {
            setup.command(CommandSpec.named("tpdeny", commands.tpdeny())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Deny a teleport request.")
                .usage("/tpdeny [player]")
                .completes(service::completeRequests)
                .executes(c -> service.answer(c, false)));
        }
        if (commands.tpacancel().enabled()) {
            setup.command(CommandSpec.named("tpacancel", commands.tpacancel())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Take back teleport requests you sent.")
                .usage("/tpacancel [player]")
                .completes(TpaCommands::completePlayers)
                .executes(service::cancel));
        }
        if (commands.tptoggle().enabled()) {
            setup.command(CommandSpec.named("tptoggle", commands.tptoggle())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Stop or start getting teleport requests.")
                .executes(service::toggle));
        }
    }

    private XTConfig.TpaMessages messages() {
        return plugin.config().messages().tpa();
    }

    /**
     * The configured expiry is in seconds, so 60 becomes 60000 ms. Multiplying by 1000L widens to
     * long first, so a large int setting cannot overflow.
     */
    private long expireMillis() {
        return plugin.config().tpa().expireAfter() * 1000L;
    }

    /** The player named, if visible to the sender — a request target must be someone they can see. */
    private Player visible(Invocation c, String name) {
        // Needs the full name, not a prefix.
        Player online = Bukkit.getPlayerExact(name);
        // Console senders skip the canSee check. A player the asker cannot see gets the same reply
        // as one who is offline.
        if (online == null || (c.sender() instanceof Player asker && !asker.canSee(online))) {
            throw new CommandFailure(plugin.config().messages().error().playerNotFound(), Placeholders.text("player", name));
        }
        return online;
    }

    /** Records a request; {@code here} asks the target to come to the requester instead of the reverse. */
    private void request(Invocation c, boolean here) {
        Player requester = c.player();
        if (c.arg(0) == null) throw c.usage();
        Player target = visible(c, c.arg(0));
        if (target == requester) throw new CommandFailure(messages().notYourself());
        // A target who has turned requests off refuses them, unless the requester holds the bypass
        // permission.
        if (plugin.homes().tpaOff(target.getUniqueId()) && !requester.hasPermission(XTeleport.TPTOGGLE_BYPASS)) {
            throw new CommandFailure(messages().notTaking(), Placeholders.text("player", target.getName()));
        }
        // An unexpired request from this requester already waiting on this target is refused
        // before anything is sent.
        if (plugin.requests().asked(target.getUniqueId(), requester.getUniqueId(), expireMillis())) {
            throw new CommandFailure(messages().alreadyAsked(), Placeholders.text("player", target.getName()));
        }
        // Check the requester can make the trip before the request is sent.
        if (plugin.teleporter().precheck(requester, trip(here, requester).paidBy(requester)) != null) return;
        // The event is only built and fired when a listener is registered. A cancelled event drops
        // the request without a reply.
        if (TpaRequestEvent.getHandlerList().getRegisteredListeners().length > 0) {
            var event = new TpaRequestEvent(requester, target, here);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
        }
        var request = new Requests.Request(requester.getUniqueId(), requester.getName(), here, plugin.requests().now());
        // A false result from add is reported the same way as the duplicate check above.
        if (!plugin.requests().add(target.getUniqueId(), request, expireMillis())) {
            throw new CommandFailure(messages().alreadyAsked(), Placeholders.text("player", target.getName()));
        }
        // Both messages carry the expiry in seconds. The target's message also carries clickable
        // accept and deny commands that name the requester, so clicking answers this exact
        // request.
        int seconds = plugin.config().tpa().expireAfter();
        (here ? messages().sentHere() : messages().sent()).send(requester,
            Placeholders.text("player", target.getName()), Placeholders.text("seconds", seconds));
        (here ? messages().receivedHere() : messages().received()).send(target,
            Placeholders.text("player", requester.getName()), Placeholders.text("seconds", seconds),
            Placeholders.click("accept", "/tpaccept " + requester.getName()),
            Placeholders.click("deny", "/tpdeny " + requester.getName()));
    }

    /** The trip for a request; the given player's name fills the teleported message. */
    private Teleporter.Trip trip(boolean here, Player named) {
        // With here set, this picks the TPAHERE type, the tpahere settings and label; otherwise it
        // picks TPA. request passes the requester as the named player, while answer passes the
        // destination player.
        Settings.TeleportCommand spec = here ? commands.tpahere() : commands.tpa();
        return Teleporter.Trip.of(here ? TeleportType.TPAHERE : TeleportType.TPA, here ? "tpahere" : "tpa",
            spec, true, messages().teleported(),
            Placeholders.text("player", named.getName()));
    }

    /** Accepts or denies a pending request, optionally the one from a named player. */
    private void answer(Invocation c, boolean accepted) {
        Player target = c.player();
        UUID from = null;
        if (c.arg(0) != null) {
            // Unlike visible(), this lookup ignores canSee. An offline name fails with
            // noRequestFrom before the store is touched.
            Player named = Bukkit.getPlayerExact(c.arg(0));
            if (named == null) throw new CommandFailure(messages().noRequestFrom(), Placeholders.text("player", c.arg(0)));
            from = named.getUniqueId();
        }
        // A null from means the next request from anyone.
        Optional<Requests.Request> taken = takeOnline(target.getUniqueId(), from);
        if (taken.isEmpty()) {
            if (c.arg(0) != null) throw new CommandFailure(messages().noRequestFrom(), Placeholders.text("player", c.arg(0)));
            throw new CommandFailure(messages().noRequests());
        }
        Requests.Request request = taken.get();
        Player requester = Bukkit.getPlayer(request.from());
        if (requester == null) {
            // Logged out after asking — say so instead of silently dropping their request.
            throw new CommandFailure(messages().noRequestFrom(), Placeholders.text("player", request.fromName()));
        }
        // The request was already taken out of the store, so denying leaves nothing pending. Both
        // sides are told.
        if (!accepted) {
            messages().youDenied().send(target, Placeholders.text("player", request.fromName()));
            messages().denied().send(requester, Placeholders.text("player", target.getName()));
            return;
        }
        // For example, if A sends /tpahere to B and B accepts, B travels to A. For a plain /tpa, A
        // travels to B. In both cases the requester is the payer.
        Player teleporting = request.here() ? target : requester;
        Player destination = request.here() ? requester : target;
        Teleporter.Trip trip = trip(request.here(), destination).paidBy(requester);
        var teleporter = plugin.teleporter();
        // The check and teleport run as the first callback of onPlayer for the traveller; the
        // second callback does nothing.
        teleporter.onPlayer(teleporting, () -> {
            // Check again at accept time; on failure the request is put back.
            if (teleporter.precheck(teleporting, trip) != null) {
                // The same request, still holding its original creation time, goes back under the
                // target.
                plugin.requests().add(target.getUniqueId(), request, expireMillis());
                messages().notReady().send(target, Placeholders.text("player", request.fromName()));
                return;
            }
            messages().youAccepted().send(target, Placeholders.text("player", request.fromName()));
            messages().accepted().send(requester, Placeholders.text("player", target.getName()));
            // The destination's position is a supplier asked through whereIs when the teleporter
            // calls it, not a location fixed at accept time.
            teleporter.teleport(teleporting, trip, () -> teleporter.whereIs(destination));
        }, () -> { });
    }

    /** The next request whose requester is still online — an offline one is quietly skipped. */
    private Optional<Requests.Request> takeOnline(UUID target, UUID from) {
        // Each pass takes the next request. One whose requester is offline is discarded and the
        // loop runs again. It ends on an empty result or an online requester.
        for (;;) {
            Optional<Requests.Request> taken = plugin.requests().take(target, from, expireMillis());
            if (taken.isEmpty() || Bukkit.getPlayer(taken.get().from()) != null) return taken;
        }
    }

    /**
     * With no argument this withdraws every request the sender has out; with a name, the named
     * player must be visible to the sender. Each withdrawn target who is online is told. The
     * sender gets the count, so two withdrawn requests report 2.
     */
    private void cancel(Invocation c) {
        Player requester = c.player();
        UUID target = c.arg(0) == null ? null : visible(c, c.arg(0)).getUniqueId();
        var cancelled = plugin.requests().cancel(requester.getUniqueId(), target, expireMillis());
        if (cancelled.isEmpty()) throw new CommandFailure(messages().nothingToCancel());
        for (UUID id : cancelled) {
            Player hearer = Bukkit.getPlayer(id);
            if (hearer != null) messages().cancelled().send(hearer, Placeholders.text("player", requester.getName()));
        }
        messages().youCancelled().send(requester, Placeholders.text("count", cancelled.size()));
    }

    /**
     * Flips the player's request toggle. This needs the plugin ready and the player's data already
     * cached, otherwise it replies unavailable.
     */
    private void toggle(Invocation c) {
        Player player = c.player();
        Replies.requireReady(plugin);
        if (plugin.homes().cached(player.getUniqueId()).isEmpty()) {
            throw new CommandFailure(plugin.config().messages().teleport().unavailable());
        }
        // The new value is the opposite of the stored one, so a player who currently has requests
        // off turns them back on.
        boolean off = !plugin.homes().tpaOff(player.getUniqueId());
        // The reply waits on the save through whenSaved and names the new state.
        Replies.whenSaved(plugin, player, plugin.homes().tpaOff(player.getUniqueId(), off),
            () -> (off ? messages().toggledOff() : messages().toggledOn()).send(player));
    }

    private static List<String> completePlayers(CommandSender sender, String[] args) {
        // Suggests online players only for the first argument.
        return args.length == 1 ? Completions.players(sender, args[0]) : List.of();
    }

    private List<String> completeRequests(CommandSender sender, String[] args) {
        // Only players typing the first argument get suggestions. The suggestions are the sender
        // names of their unexpired pending requests, matched against what they typed.
        if (args.length != 1 || !(sender instanceof Player player)) return List.of();
        var names = new ArrayList<String>();
        for (Requests.Request request : plugin.requests().pending(player.getUniqueId(), expireMillis())) {
            names.add(request.fromName());
        }
        return Completions.matching(args[0], names);
    }
}
