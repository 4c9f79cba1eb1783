package co.callavan.xteleport.core.player;

import co.callavan.xteleport.core.XenaPlugin;
import co.callavan.xteleport.core.text.Message;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import static co.callavan.xteleport.core.text.Placeholders.text;

/**
 * Seconds a player stands still before something happens to them, counted down on the action bar.
 * Moving to another block cancels, as does damage when asked, and leaving the server.
 */
public final class Warmups implements Listener {

    /** Why a warmup ended early. Only MOVED and DAMAGED are the player's doing. */
    public enum Cause { MOVED, DAMAGED, QUIT, REPLACED, CLEARED }

    /** What to wait for and what to do after. */
    public static final class Warmup {

        private final int seconds;
        private final Consumer<Player> then;
        private Message countdown = Message.empty();
        private boolean cancelOnDamage;
        private BiConsumer<Player, Cause> onCancel = (player, cause) -> {
        };

        private Warmup(int seconds, Consumer<Player> then) {
            this.seconds = seconds;
            this.then = then;
        }

        /** Runs {@code then} on the player's thread once {@code seconds} are over; 0 runs at once. */
        public static Warmup of(int seconds, Consumer<Player> then) {
            return new Warmup(seconds, then);
        }

        /** Shown on the action bar each second; {@code <seconds>} is what is left. */
        public Warmup countdown(Message countdown) {
            this.countdown = countdown;
            return this;
        }

        public Warmup cancelOnDamage(boolean cancelOnDamage) {
            this.cancelOnDamage = cancelOnDamage;
            return this;
        }

        public Warmup onCancel(BiConsumer<Player, Cause> onCancel) {
            this.onCancel = onCancel;
            return this;
        }
    }

    /** A warmup under way: its task and the seconds still to go. */
    private static final class Running {
        final Warmup warmup;
        volatile ScheduledTask task;
        int left;

        Running(Warmup warmup) {
            this.warmup = warmup;
            this.left = warmup.seconds;
        }
    }

    private final XenaPlugin<?> plugin;
    private final Map<UUID, Running> running = new ConcurrentHashMap<>();

    public Warmups(XenaPlugin<?> plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** Starts a warmup, replacing any the player already has. Call on the player's thread. */
    public void start(Player player, Warmup warmup) {
        UUID id = player.getUniqueId();
        cancel(id, player, Cause.REPLACED);
        if (warmup.seconds <= 0) {
            warmup.then.accept(player);
            return;
        }
        Running run = new Running(warmup);
        running.put(id, run);
        warmup.countdown.actionBar(player, text("seconds", run.left));
        run.task = player.getScheduler().runAtFixedRate(plugin, task -> {
            // A newer warmup or a cancel has taken this one's place.
            if (running.get(id) != run) {
                task.cancel();
                return;
            }
            run.left--;
            if (run.left > 0) {
                warmup.countdown.actionBar(player, text("seconds", run.left));
                return;
            }
            task.cancel();
            if (running.remove(id, run)) {
                warmup.then.accept(player);
            }
        }, () -> cancel(id, player, Cause.QUIT), 20L, 20L);
    }

    /** Whether the player is in a warmup now. */
    public boolean waiting(UUID player) {
        return running.containsKey(player);
    }

    /** Ends every warmup, as on disable. */
    public void clear() {
        for (UUID id : List.copyOf(running.keySet())) {
            cancel(id, plugin.getServer().getPlayer(id), Cause.CLEARED);
        }
    }

    private void cancel(UUID id, Player player, Cause cause) {
        Running run = running.remove(id);
        if (run == null) {
            return;
        }
        ScheduledTask task = run.task;
        if (task != null) {
            task.cancel();
        }
        if (player != null) {
            run.warmup.onCancel.accept(player, cause);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onMove(PlayerMoveEvent event) {
        if (event.hasChangedBlock()) {
            cancel(event.getPlayer().getUniqueId(), event.getPlayer(), Cause.MOVED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onDamage(EntityDamageEvent event) {
        Running run = running.get(event.getEntity().getUniqueId());
        if (run != null && run.warmup.cancelOnDamage && event.getEntity() instanceof Player player) {
            cancel(player.getUniqueId(), player, Cause.DAMAGED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onQuit(PlayerQuitEvent event) {
        cancel(event.getPlayer().getUniqueId(), event.getPlayer(), Cause.QUIT);
    }
}
