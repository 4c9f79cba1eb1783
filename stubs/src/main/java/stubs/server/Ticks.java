// Part of the plain stand-in for a Paper server (stubs/): the one server thread, the async pool and the schedulers.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One server thread ticking 20 times a second runs every region, entity and global task; an async
 * pool runs the rest. Tasks handed over for "now" run as soon as the server thread is free.
 */
final class Ticks {

    private static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final PriorityBlockingQueue<Task> timed = new PriorityBlockingQueue<>(16,
            Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.id));
    /** Tasks scheduled and not yet done or cancelled. */
    private final Set<Task> live = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicInteger asyncBusy = new AtomicInteger();
    private final AtomicLong lastWork = new AtomicLong(System.nanoTime());
    private final Thread thread;
    private final ScheduledExecutorService async;
    private volatile long tick;
    private volatile boolean running = true;
    private volatile boolean working;

    Ticks(StandInServer server) {
        this.server = server;
        AtomicInteger count = new AtomicInteger();
        this.async = Executors.newScheduledThreadPool(4, body -> {
            Thread t = new Thread(body, "Stand-in async " + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.thread = new Thread(this::loop, "Stand-in server thread");
        thread.setDaemon(true);
        thread.start();
    }

    boolean onServerThread() {
        return Thread.currentThread() == thread;
    }

    long tick() {
        return tick;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                long now = System.nanoTime();
                if (now >= next) {
                    tick++;
                    next = Math.max(next + TICK_NANOS, now);
                    for (Task task = timed.peek(); task != null && task.due <= tick; task = timed.peek()) {
                        timed.remove(task);
                        run(task::fire);
                    }
                }
                Runnable body = queue.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (body != null) run(body);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void run(Runnable body) {
        working = true;
        try {
            body.run();
        } catch (Throwable e) {
            server.logger("Server").log(Level.SEVERE, "A task on the server thread threw", e);
        } finally {
            working = false;
            lastWork.set(System.nanoTime());
        }
    }

    /** Runs the body on the server thread, soon. */
    void later(Runnable body) {
        queue.add(body);
    }

    /** Runs the body on the server thread and waits for it; inline when already there. */
    <T> T call(java.util.function.Supplier<T> body) {
        if (onServerThread()) return body.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        later(() -> {
            try {
                result.complete(body.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.join();
        } catch (java.util.concurrent.CompletionException e) {
            // The body's own exception, as if it had run here.
            if (e.getCause() instanceof RuntimeException cause) throw cause;
            if (e.getCause() instanceof Error cause) throw cause;
            throw e;
        }
    }

    void exec(Runnable body) {
        call(() -> {
            body.run();
            return null;
        });
    }

    /** Schedules a server-thread task: now (delay 0) or after whole ticks, once or every period. */
    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, StandInPlayer owner, Runnable retired, long delay, long period) {
        Task task = new Task(plugin, body, owner, retired, period);
        live.add(task);
        if (delay <= 0) {
            later(task::fire);
        } else {
            task.due = tick + delay;
            timed.add(task);
        }
        return task;
    }

    Task async(Plugin plugin, Consumer<ScheduledTask> body, long delay, TimeUnit unit) {
        Task task = new Task(plugin, body, null, null, 0);
        task.async = true;
        live.add(task);
        if (delay <= 0) asyncBusy.incrementAndGet();
        async.schedule(() -> {
            if (delay > 0) asyncBusy.incrementAndGet();
            try {
                task.fire();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "An async task threw", e);
            } finally {
                asyncBusy.decrementAndGet();
                lastWork.set(System.nanoTime());
            }
        }, Math.max(0, delay), unit);
        return task;
    }

    /** Cancels a plugin's pending tasks that the filter picks. */
    void cancel(Plugin plugin, java.util.function.Predicate<Task> which) {
        for (Task task : List.copyOf(live)) if (task.plugin == plugin && which.test(task)) task.cancel();
    }

    /** Retires the pending tasks of a player who has left: their retired runnables run instead. */
    void retire(StandInPlayer player) {
        for (Task task : List.copyOf(timed)) {
            if (task.owner == player) {
                timed.remove(task);
                later(task::fire);
            }
        }
    }

    /**
     * Waits until the work in hand has settled: the server thread's queue and the async pool idle,
     * no due task, no other busy thread started since the server, and nothing ran for a quiet spell.
     * Gives up after 30 seconds (a task repeating every tick never settles).
     */
    void settle(Set<Thread> before) {
        long quiet = TimeUnit.MILLISECONDS.toNanos(120), deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        int calm = 0;
        while (System.nanoTime() < deadline && calm < 2) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Task first = timed.peek();
            boolean idle = queue.isEmpty() && !working && asyncBusy.get() == 0
                    && (first == null || first.due > tick) && !othersBusy(before);
            if (!idle) lastWork.set(System.nanoTime());
            calm = idle && System.nanoTime() - lastWork.get() >= quiet ? calm + 1 : 0;
        }
    }

    /** A thread the plugins started (a database thread, say) that is running code, not waiting on I/O. */
    private boolean othersBusy(Set<Thread> before) {
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            Thread t = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            if (t == Thread.currentThread() || t == thread || before.contains(t) || t.getState() != Thread.State.RUNNABLE
                    || stack.length == 0 || t.getName().startsWith("Stand-in async")) continue;
            String top = stack[0].getClassName();
            if (top.startsWith("sun.nio.") || top.startsWith("java.io.") || top.startsWith("java.net.")
                    || top.startsWith("jdk.internal.") || top.startsWith("java.lang.Thread")) continue;
            return true;
        }
        return false;
    }

    void stop() {
        running = false;
        thread.interrupt();
        async.shutdownNow();
        try {
            thread.join(2000);
            async.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A task on one of the schedulers; BukkitTask's cancel returns nothing, so that view is apart. */
    final class Task implements ScheduledTask {
        final long id = ids.incrementAndGet();
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final StandInPlayer owner;
        final Runnable retired;
        final long period;
        volatile long due;
        volatile boolean async;
        private volatile boolean cancelled, ran, running;

        Task(Plugin plugin, Consumer<ScheduledTask> body, StandInPlayer owner, Runnable retired, long period) {
            this.plugin = plugin;
            this.body = body;
            this.owner = owner;
            this.retired = retired;
            this.period = period;
        }

        void fire() {
            if (cancelled || !plugin.isEnabled()) return;
            if (owner != null && !owner.isOnline()) {
                // The player left: the retired runnable runs once, in place of the task.
                cancelled = true;
                live.remove(this);
                if (retired != null) retired.run();
                return;
            }
            running = true;
            try {
                body.accept(this);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing a task", e);
            } finally {
                running = false;
            }
            if (period > 0 && !cancelled) {
                due = tick + period;
                timed.add(this);
            } else {
                ran = true;
                live.remove(this);
            }
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public CancelledState cancel() {
            if (period > 0) {
                boolean already = cancelled;
                cancelled = true;
                timed.remove(this);
                live.remove(this);
                return already ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.NEXT_RUNS_CANCELLED;
            }
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            if (running) return CancelledState.RUNNING;
            if (ran) return CancelledState.ALREADY_EXECUTED;
            cancelled = true;
            timed.remove(this);
            live.remove(this);
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    /** The global and region schedulers, which are one thread here. */
    final class Global implements GlobalRegionScheduler, RegionScheduler {
        @Override public void execute(Plugin plugin, Runnable run) { schedule(plugin, task -> run.run(), null, null, 0, 0); }
        @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, null, null, 0, 0); }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            // A delay below 1 tick becomes 1 tick in this stub, where Paper's scheduler rejects it
            // with an IllegalArgumentException.
            return schedule(plugin, task, null, null, Math.max(1, delayTicks), 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            // An initial delay or a period below 1 tick becomes 1 tick in this stub, where Paper's
            // scheduler rejects either with an IllegalArgumentException.
            return schedule(plugin, task, null, null, Math.max(1, initialDelayTicks), Math.max(1, periodTicks));
        }

        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, task -> !task.async && task.owner == null); }

        @Override
        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
            // The world and chunk coordinates are ignored, so every region task runs on the one
            // server thread: non-Folia Paper also does this, but Folia runs it on the thread of
            // the region that owns the chunk.
            schedule(plugin, task -> run.run(), null, null, 0, 0);
        }
    }

    final class Async implements AsyncScheduler {
        @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return async(plugin, task, 0, TimeUnit.MILLISECONDS); }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return async(plugin, task, delay, unit);
        }

        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, task -> task.async); }
    }

    /** BukkitScheduler.runTask runs on the server thread. */
    final class Bukkit implements BukkitScheduler {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable body) {
            // The task runs as soon as the server thread is free, which can be before the next
            // tick, whereas Bukkit's runTask runs it on the next server tick.
            Task task = schedule(plugin, t -> body.run(), null, null, 0, 0);
            return new BukkitTask() {
                @Override public int getTaskId() { return (int) task.id; }
                @Override public void cancel() { task.cancel(); }
            };
        }
    }
}
