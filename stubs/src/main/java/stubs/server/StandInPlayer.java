// Part of the plain stand-in for a Paper server (stubs/): a player, and the console, both keeping what they are sent.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** A player on the stand-in server: where they are, op, permissions, and the messages they got. */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final Map<String, Boolean> permissions;
    private volatile Location location;
    private volatile Location respawnPoint;
    private volatile boolean op, online, playedBefore;

    StandInPlayer(StandInServer server, String name, boolean playedBefore, Map<String, Boolean> permissions) {
        this.server = server;
        this.permissions = permissions;
        this.name = name;
        this.id = StandInServer.offlineId(name);
        this.playedBefore = playedBefore;
    }

    void join(Location at, boolean op) {
        this.location = at.clone();
        this.op = op;
        this.online = true;
    }

    void leave() {
        online = false;
        playedBefore = true;
    }

    void moveTo(Location to) {
        location = to.clone();
    }

    void respawnPoint(Location at) {
        respawnPoint = at == null ? null : at.clone();
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getPotentialRespawnLocation() { return respawnPoint == null ? null : respawnPoint.clone(); }
    /**
     * Always true, as this stub has no way to hide players; on Bukkit a player hidden with
     * hidePlayer makes this false.
     */
    @Override public boolean canSee(Player player) { return true; }
    /**
     * Does nothing, whereas Paper resends the command tree to the client.
     */
    @Override public void updateCommands() {}

    @Override
    public boolean hasPermission(String node) {
        // Nodes are matched exactly, so granting a parent permission does not grant its children,
        // as Bukkit's permissible base would.
        return server.permitted(permissions, node, op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        // Only the explicitly set nodes are listed; on Bukkit the effective permissions also
        // include the defaults of registered permissions and the children of granted ones.
        return permissions.entrySet().stream()
                .map(entry -> new PermissionAttachmentInfo(entry.getKey(), entry.getValue()))
                .collect(Collectors.toSet());
    }

    @Override public void sendMessage(String message) { server.show(this, "", message); }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        server.show(this, "", plain(message));
    }

    @Override public void sendActionBar(Component message) { server.show(this, " action bar", plain(message)); }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return online ? server.ticks().schedule(plugin, task, StandInPlayer.this, retired, 0, 0) : null;
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return online ? server.ticks().schedule(plugin, task, StandInPlayer.this, retired, Math.max(1, delayTicks), 0) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
                return online ? server.ticks().schedule(plugin, task, StandInPlayer.this, retired,
                        Math.max(1, initialDelayTicks), Math.max(1, periodTicks)) : null;
            }
        };
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        World world = to.getWorld();
        return world.getChunkAtAsync(to.getBlockX() >> 4, to.getBlockZ() >> 4, true).thenApply(chunk -> server.ticks().call(() -> {
            if (!online) return false;
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            moveTo(event.getTo());
            return true;
        }));
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }

    /** Plain text of a component, with the command of each click in it after it. */
    static String plain(Component message) {
        List<String> clicks = new ArrayList<>();
        clicks(message, clicks);
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(message));
        for (String click : clicks) text.append(" (click: ").append(click).append(')');
        return text.toString();
    }

    private static void clicks(Component component, List<String> into) {
        ClickEvent click = component.clickEvent();
        if (click != null && (click.action() == ClickEvent.Action.RUN_COMMAND || click.action() == ClickEvent.Action.SUGGEST_COMMAND)) {
            @SuppressWarnings("deprecation")
            String command = click.value();
            if (!into.contains(command)) into.add(command);
        }
        component.children().forEach(child -> clicks(child, into));
    }

    /** The console: op, printing what it is sent as {@code [console] text}. */
    static final class Console implements ConsoleCommandSender {
        private final StandInServer server;

        Console(StandInServer server) {
            this.server = server;
        }

        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String node) { return server.permitted(Map.of(), node, true); }
        @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
        @Override public void sendMessage(String message) { server.show(null, "", message); }

        @Override
        @SuppressWarnings("deprecation")
        public void sendMessage(Identity source, Component message, MessageType type) {
            server.show(null, "", plain(message));
        }

        @Override public void sendActionBar(Component message) {}
    }
}
