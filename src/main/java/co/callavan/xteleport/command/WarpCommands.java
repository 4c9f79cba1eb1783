/*
 * Registers the enabled warp and spawn commands, all bound to one shared instance. Warps and the
 * spawn live in the plugin's places store. Setting, deleting and setting the spawn go through
 * Replies.whenSaved, so the reply follows the save. Teleporting to a warp or to the spawn builds a
 * Trip whose destination is fixed when the command runs. With per-warp permissions on, mayUse
 * hides warps the sender may not use from teleporting, listing and completion, so those warps look
 * as if they do not exist.
 */
package co.callavan.xteleport.command;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.api.TeleportType;
import co.callavan.xteleport.api.Warp;
import co.callavan.xteleport.config.XTConfig;
import co.callavan.xteleport.core.Setup;
import co.callavan.xteleport.core.command.CommandFailure;
import co.callavan.xteleport.core.command.CommandSpec;
import co.callavan.xteleport.core.command.Completions;
import co.callavan.xteleport.core.command.Invocation;
import co.callavan.xteleport.core.text.ChatPages;
import co.callavan.xteleport.core.text.Placeholders;
import co.callavan.xteleport.home.Homes;
import co.callavan.xteleport.teleport.Teleporter;
import co.callavan.xteleport.warp.Places;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionDefault;

/** Server warps — public places by name — plus the spawn point. */
public final class WarpCommands {
    /** Per-warp permission prefix; only checked when per-warp permissions are on. */
    public static final String WARP_PERMISSION = "xteleport.warp.";

    private final XTeleport plugin;
    private final XTConfig.Commands commands;

    private WarpCommands(XTeleport plugin, XTConfig.Commands commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    /**
     * setwarp, delwarp and setspawn set no permission default, unlike warp, warps and spawn, which
     * default to granted.
     */
    public static void register(Setup setup, XTeleport plugin, XTConfig.Commands commands) {
        var service = new WarpCommands(plugin, commands);

        if (commands.setwarp().enabled()) {
            setup.command(CommandSpec.named("setwarp", commands.setwarp())
                .description("Set a warp where you stand.")
                .usage("/setwarp <name>")
                .completes(service::completeWarps)
                .executes(service::setwarp));
        }
        if (commands.warp().enabled()) {
            setup.command(CommandSpec.named("warp", commands.warp())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Teleport to a warp.")
                .usage("/warp [name]")
                .completes(service::completeWarps)
                .executes(service::warp));
        }
        if (commands.delwarp().enabled()) {
            setup.command(CommandSpec.named("delwarp", commands.delwarp())
                .description("Delete a warp.")
                .usage("/delwarp <name>")
                .completes(service::completeWarps)
                .executes(service::delwarp));
        }
        if (commands.warps().enabled()) {
            setup.command(CommandSpec.named("warps", commands.warps())
                .permissionDefault(PermissionDefault.TRUE)
                .description("List the warps.")
                .usage("/warps [page]")
                .executes(c -> service.list(c.sender(), Replies.page(c.arg(0)))));
        }
        if (commands.setspawn().enabled()) {
            setup.command(CommandSpec.named("setspawn", commands.setspawn())
                .description("Set the spawn where you stand.")
                .executes(service::setspawn));
        }
        if (commands.spawn().enabled()) {
            setup.command(CommandSpec.named("spawn", commands.spawn())
                .permissionDefault(PermissionDefault.TRUE)
                .description("Teleport to the spawn.")
                .executes(service::spawn));
        }
    }

    private XTConfig.WarpMessages messages() {
        return plugin.config().messages().warps();
    }

    /** Whether {@code who} may use the named warp; always true unless per-warp permissions are on. */
    public static boolean mayUse(Permissible who, String warpName, XTConfig.Warps warps) {
        // With per-warp permissions on, a warp named Shop needs xteleport.warp.shop. Lower-casing
        // with Locale.ROOT keeps the node independent of the server's locale.
        return !warps.perWarpPermission() || who.hasPermission(WARP_PERMISSION + warpName.toLowerCase(Locale.ROOT));
    }

    private void setwarp(Invocation c) {
        Player player = c.player();
        Replies.requireReady(plugin);
        String name = c.arg(0);
        if (name == null) throw c.usage();
        // Warp names must pass the same check as home names.
        if (!Homes.validName(name)) throw new CommandFailure(messages().badName());
        // Whether the warp existed is read before the save, so the reply can say moved rather than
        // set.
        boolean existed = plugin.places().warp(name).isPresent();
        Replies.whenSaved(plugin, player,
            plugin.places().setWarp(Places.of(name, player.getLocation())),
            () -> (existed ? messages().moved() : messages().set()).send(player, Placeholders.text("warp", name)));
    }

    private void warp(Invocation c) {
        Replies.requireReady(plugin);
        String name = c.arg(0);
        // With no name the command just lists page 1. This path works for any sender, because
        // c.player() is only reached afterwards.
        if (name == null) {
            list(c.sender(), 1);
            return;
        }
        Player player = c.player();
        Optional<Warp> found = plugin.places().warp(name);
        // A warp the player may not use gets the same notFound reply as a missing one. Permission
        // is checked against the stored name, not the typed text.
        if (found.isEmpty() || !mayUse(player, found.get().name(), plugin.config().warps())) {
            throw new CommandFailure(messages().notFound(), Placeholders.text("warp", name));
        }
        Location destination = found.get().location();
        // A null location is reported with the warp's stored world name.
        if (destination == null) {
            throw new CommandFailure(plugin.config().messages().teleport().worldMissing(),
                Placeholders.text("world", found.get().world()));
        }
        // The location found above is wrapped in an already completed future, so the destination
        // does not change during the teleport.
        plugin.teleporter().teleport(player, Teleporter.Trip.of(TeleportType.WARP, "warp", commands.warp(),
            true, messages().teleported(), Placeholders.text("warp", found.get().name())),
            () -> CompletableFuture.completedFuture(destination));
    }

    /**
     * Works for any sender, console included. The reply uses the stored name of the warp as found
     * before deletion.
     */
    private void delwarp(Invocation c) {
        Replies.requireReady(plugin);
        String name = c.arg(0);
        if (name == null) throw c.usage();
        Optional<Warp> found = plugin.places().warp(name);
        if (found.isEmpty()) throw new CommandFailure(messages().notFound(), Placeholders.text("warp", name));
        CommandSender sender = c.sender();
        Replies.whenSaved(plugin, sender, plugin.places().deleteWarp(name),
            () -> messages().deleted().send(sender, Placeholders.text("warp", found.get().name())));
    }

    /**
     * The header count is the number of warps the sender may use, not the total stored. Paging
     * uses the configured page size. The footer builds page links from the /warps {page} template.
     */
    private void list(CommandSender sender, int requested) {
        Replies.requireReady(plugin);
        XTConfig.Warps config = plugin.config().warps();
        List<Warp> warps = plugin.places().warps().stream()
            .filter(warp -> mayUse(sender, warp.name(), config)).toList();
        if (warps.isEmpty()) {
            messages().noWarps().send(sender);
            return;
        }
        messages().header().send(sender, Placeholders.text("count", warps.size()));
        for (var line : ChatPages.lines(ChatPages.of(warps, requested, config.perPage()),
                warp -> messages().entry().chat(
                    Placeholders.text("warp", warp.name()),
                    Replies.where(warp.world(), warp.x(), warp.y(), warp.z()),
                    Placeholders.click("command", "/warp " + warp.name())),
                messages().footer(), "/warps {page}")) {
            sender.sendMessage(line);
        }
    }

    private void setspawn(Invocation c) {
        Player player = c.player();
        Replies.requireReady(plugin);
        // The spawn is stored as a place named spawn at the player's current location.
        Replies.whenSaved(plugin, player,
            plugin.places().setSpawn(Places.of("spawn", player.getLocation())),
            () -> plugin.config().messages().spawn().set().send(player));
    }

    private void spawn(Invocation c) {
        Player player = c.player();
        Replies.requireReady(plugin);
        Location spawn = plugin.places().spawn();
        // With no spawn set, or none the store can return, the command fails with the general
        // teleport failure message.
        if (spawn == null) throw new CommandFailure(plugin.config().messages().teleport().failed());
        plugin.teleporter().teleport(player, Teleporter.Trip.of(TeleportType.SPAWN, "spawn", commands.spawn(),
            true, plugin.config().messages().spawn().teleported()),
            () -> CompletableFuture.completedFuture(spawn));
    }

    private List<String> completeWarps(CommandSender sender, String[] args) {
        // Completes only the first argument, offering just the warps the sender may use.
        if (args.length != 1) return List.of();
        XTConfig.Warps config = plugin.config().warps();
        return Completions.matching(args[0], plugin.places().warps().stream()
            .filter(warp -> mayUse(sender, warp.name(), config))
            .map(Warp::name).toList());
    }
}
