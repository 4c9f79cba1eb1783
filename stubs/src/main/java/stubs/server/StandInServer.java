// Part of the plain stand-in for a Paper server (stubs/): the server, and the driver that tests and the host use.
package stubs.server;

import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server. Driver: {@link #start}, {@link #loadPlugins} / {@link #load}, {@link #enable},
 * {@link #run} (one host line, then {@link #settle}), {@link #player}, {@link #console}, {@link #log},
 * {@link #world}, {@link #stop}.
 */
public final class StandInServer implements Server {

    static final String USAGE = """
            Lines: join NAME [op] | quit NAME | NAME: /command args | console: /command args | tab NAME /partial command
             | move NAME x y z [world] | hurt NAME | die NAME | bed NAME x y z [world] | block WORLD x y z MATERIAL
             | perm NAME node [true|false] | money NAME amount | papi NAME text | wait SECONDS | # comment""";

    private final Path folder;
    private final PrintStream out;
    private final Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
    private final Ticks ticks;
    private final Plugins plugins;
    private final Ticks.Global global;
    private final Ticks.Async async;
    private final Ticks.Bukkit bukkitScheduler;
    private final StandInPlayer.Console consoleSender = new StandInPlayer.Console(this);
    private final Map<String, FlatWorld> worlds = new LinkedHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Names of players who ever joined, by lower-case name, as saved in usercache.json. */
    private final Map<String, String> usercache = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> seen = new ConcurrentHashMap<>();
    private final List<String> consoleSeen = new CopyOnWriteArrayList<>();
    private final List<String> logSeen = new CopyOnWriteArrayList<>();
    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    private StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.ticks = new Ticks(this);
        this.global = ticks.new Global();
        this.async = ticks.new Async();
        this.bukkitScheduler = ticks.new Bukkit();
        this.plugins = new Plugins(this);
        worlds.put("world", new FlatWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new FlatWorld(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new FlatWorld(this, "world_the_end", World.Environment.THE_END));
    }

    /** Starts a server on the folder (created if missing), printing to standard output. */
    public static StandInServer start(Path folder) {
        return start(folder, System.out);
    }

    public static StandInServer start(Path folder, PrintStream out) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A server is running already: stop it first");
        StandInServer server = new StandInServer(folder, out);
        try {
            Files.createDirectories(folder.resolve("plugins"));
            Path cache = folder.resolve("usercache.json");
            if (Files.exists(cache) && new Yaml().load(Files.readString(cache)) instanceof List<?> entries) {
                for (Object entry : entries) {
                    if (entry instanceof Map<?, ?> map && map.get("name") instanceof String name) {
                        server.usercache.put(name.toLowerCase(Locale.ROOT), name);
                    }
                }
            }
        } catch (IOException e) {
            server.ticks.stop();
            throw new IllegalStateException("Can't start on " + folder, e);
        }
        Bukkit.setServer(server);
        server.plugins.placeholderApi();
        return server;
    }

    // ---- the driver

    /** Loads every plugin jar in the folder's plugins/; one that fails is logged and skipped. */
    public List<Plugin> loadPlugins() {
        List<Plugin> loaded = new ArrayList<>();
        File[] jars = folder.resolve("plugins").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return loaded;
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loaded.add(plugins.load(jar));
            } catch (IOException | InvalidDescriptionException | RuntimeException e) {
                logger("Server").log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        return loaded;
    }

    /** Loads the plugin whose plugin.yml this class loader finds. */
    public Plugin load(ClassLoader loader) {
        try {
            return plugins.load(loader);
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalStateException("Can't load a plugin from " + loader, e);
        }
    }

    /** Enables the loaded plugins (soft dependencies first), then settles. */
    public void enable() {
        plugins.enableAll();
        settle();
    }

    /** Waits until the work in hand has settled; delayed tasks not yet due are left. */
    public void settle() {
        ticks.settle(before);
    }

    /** What a player was shown: chat lines as text, others as "[action bar] text", "[tab] ...", "[papi] ...". */
    public List<String> player(String name) {
        return seen.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new CopyOnWriteArrayList<>());
    }

    /** What the console was sent. */
    public List<String> console() {
        return consoleSeen;
    }

    /** The log lines printed, as printed. */
    public List<String> log() {
        return logSeen;
    }

    public FlatWorld world(String name) {
        return worlds.get(name);
    }

    public Path folder() {
        return folder;
    }

    /** Stops: players leave, plugins are disabled in reverse order, threads end. */
    public void stop() {
        for (StandInPlayer player : online) quit(player);
        plugins.disableAll();
        ticks.stop();
        Bukkit.setServer(null);
    }

    private static final Pattern COMMAND = Pattern.compile("(\\w+): /(.*)");
    private static final Pattern TAB = Pattern.compile("tab (\\w+) /(.*)");

    /** Runs one host line (see {@link #USAGE}), then settles; a bad line throws IllegalArgumentException. */
    public void run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        Matcher command = COMMAND.matcher(trimmed), tab = TAB.matcher(line.stripLeading());
        String[] w = trimmed.split("\\s+");
        try {
            if (command.matches()) {
                String line2 = command.group(2);
                // The line goes straight to the command map: no PlayerCommandPreprocessEvent or
                // ServerCommandEvent is fired first, unlike Paper for a typed command.
                if (command.group(1).equals("console")) ticks.exec(() -> plugins.dispatch(consoleSender, line2));
                else {
                    StandInPlayer player = online(command.group(1));
                    ticks.exec(() -> plugins.dispatch(player, line2));
                }
            } else if (tab.matches()) {
                StandInPlayer player = online(tab.group(1));
                // No tab-complete event is fired before the command map answers, unlike Paper.
                show(player, " tab", String.join(", ", ticks.call(() -> plugins.complete(player, tab.group(2)))));
            } else {
                switch (w[0] + "/" + w.length) {
                    case "join/2", "join/3" -> join(w[1], w.length == 3 && w[2].equals("op"));
                    case "quit/2" -> quit(online(w[1]));
                    case "move/5", "move/6" -> move(online(w[1]), location(w, 2, online(w[1])));
                    case "hurt/2" -> {
                        StandInPlayer player = online(w[1]);
                        // Only the event is fired, with 1.0 damage; nothing here applies the
                        // damage afterwards, so the player never dies from it.
                        ticks.exec(() -> plugins.callEvent(new EntityDamageEvent(player, 1.0)));
                    }
                    case "die/2" -> respawn(online(w[1]));
                    case "bed/5", "bed/6" -> {
                        StandInPlayer player = online(w[1]);
                        Location bed = location(w, 2, player);
                        ticks.exec(() -> {
                            bed.getBlock().setType(Material.RED_BED);
                            player.respawnPoint(bed);
                        });
                    }
                    case "block/6" -> {
                        World world = worlds.get(w[1]);
                        if (world == null) throw new IllegalArgumentException("No world " + w[1]);
                        Material type = Material.valueOf(w[5].toUpperCase(Locale.ROOT));
                        ticks.exec(() -> {
                            world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])).setType(type);
                        });
                    }
                    case "perm/3", "perm/4" -> permissions(w[1]).put(w[2].toLowerCase(Locale.ROOT), w.length == 3 || Boolean.parseBoolean(w[3]));
                    case "money/3" -> plugins.bank().set(offlineId(w[1]), Double.parseDouble(w[2]));
                    case "wait/2" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                    default -> {
                        if (!w[0].equals("papi") || w.length < 3) throw new IllegalArgumentException("Unknown line: " + trimmed);
                        String text = trimmed.substring(trimmed.indexOf(w[1]) + w[1].length()).strip();
                        OfflinePlayer who = getOfflinePlayerIfCached(w[1]);
                        if (who == null) throw new IllegalArgumentException(w[1] + " never joined");
                        show(who instanceof StandInPlayer player ? player : null, w[1], " papi",
                                ticks.call(() -> PlaceholderAPI.setPlaceholders(who, text)));
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + e.getMessage());
        }
        settle();
    }

    private StandInPlayer online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " isn't online");
        return (StandInPlayer) player;
    }

    private Location location(String[] w, int at, StandInPlayer player) {
        World world = w.length > at + 3 ? worlds.get(w[at + 3]) : player.getWorld();
        if (world == null) throw new IllegalArgumentException("No world " + w[at + 3]);
        Location here = player.getLocation();
        return new Location(world, Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]),
                here.getYaw(), here.getPitch());
    }

    private Map<String, Boolean> permissions(String name) {
        return permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ConcurrentHashMap<>());
    }

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is online already");
        if (!name.matches("\\w{1,16}")) throw new IllegalArgumentException("Not a player name: " + name);
        boolean known = usercache.containsKey(name.toLowerCase(Locale.ROOT));
        StandInPlayer player = new StandInPlayer(this, name, known, permissions(name));
        Location last = lastLocations.get(player.getUniqueId());
        // On a join this stub fires only this event and PlayerJoinEvent; Paper also fires the
        // pre-login and login events before them.
        AsyncPlayerSpawnLocationEvent spawn = new AsyncPlayerSpawnLocationEvent(
                last != null ? last : worlds.get("world").getSpawnLocation(), !known);
        // Fired off the server thread, as Paper does while the player connects.
        CompletableFuture.runAsync(() -> plugins.callEvent(spawn)).join();
        usercache.put(name.toLowerCase(Locale.ROOT), name);
        saveUsercache();
        ticks.exec(() -> {
            player.join(spawn.getSpawnLocation(), op);
            online.add(player);
            // Nothing is taken from the event after it is called, whereas Paper broadcasts the
            // event's join message to the players.
            plugins.callEvent(new PlayerJoinEvent(player));
        });
    }

    private void quit(StandInPlayer player) {
        ticks.exec(() -> {
            plugins.callEvent(new PlayerQuitEvent(player));
            lastLocations.put(player.getUniqueId(), player.getLocation());
            player.leave();
            online.remove(player);
            ticks.retire(player);
        });
    }

    private void move(StandInPlayer player, Location to) {
        ticks.exec(() -> {
            PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
            plugins.callEvent(event);
            if (!event.isCancelled()) player.moveTo(event.getTo());
        });
    }

    /** Death, then the respawn: at the bed or anchor if the respawn point still is one, else the world spawn. */
    private void respawn(StandInPlayer player) {
        // No PlayerDeathEvent is fired before the respawn, unlike Paper.
        ticks.exec(() -> {
            Location point = player.getPotentialRespawnLocation();
            Material type = point != null && point.isWorldLoaded() ? point.getBlock().getType() : null;
            // An anchor counts by its block type alone; vanilla also requires the anchor to be
            // charged and uses up a charge on the respawn.
            boolean bed = type != null && Tag.BEDS.isTagged(type), anchor = type == Material.RESPAWN_ANCHOR;
            Location at;
            if (bed || anchor) {
                // The bed spot is a fixed point above the bed block, 0.5625 up; vanilla instead
                // searches the blocks around the bed for a free place to stand.
                at = new Location(point.getWorld(), point.getBlockX() + 0.5, point.getBlockY() + (bed ? 0.5625 : 1),
                        point.getBlockZ() + 0.5);
            } else {
                if (point != null) {
                    player.respawnPoint(null);
                    player.sendMessage("You have no home bed or charged respawn anchor, or it was obstructed");
                }
                at = worlds.get("world").getSpawnLocation();
            }
            PlayerRespawnEvent event = new PlayerRespawnEvent(player, at, bed, anchor, PlayerRespawnEvent.RespawnReason.DEATH);
            plugins.callEvent(event);
            player.moveTo(event.getRespawnLocation());
        });
    }

    private void saveUsercache() {
        StringBuilder json = new StringBuilder("[");
        for (String name : usercache.values()) {
            json.append(json.length() > 1 ? ",\n" : "\n").append("  {\"name\": \"").append(name)
                    .append("\", \"uuid\": \"").append(offlineId(name)).append("\"}");
        }
        try {
            Files.writeString(folder.resolve("usercache.json"), json.append("\n]\n"));
        } catch (IOException e) {
            logger("Server").log(Level.WARNING, "Can't save usercache.json", e);
        }
    }

    // ---- what the other parts use

    Ticks ticks() {
        return ticks;
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** An explicit node's value, else the registered permission's default for the op state, else op. */
    boolean permitted(Map<String, Boolean> explicit, String node, boolean op) {
        Boolean set = explicit.get(node.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        Permission registered = plugins.getPermission(node);
        return registered != null ? registered.getDefault().getValue(op) : op;
    }

    /** Prints what a player (null: the console) is shown, and keeps it. */
    void show(StandInPlayer player, String channel, String text) {
        show(player, player == null ? "console" : player.getName(), channel, text);
    }

    private void show(StandInPlayer player, String name, String channel, String text) {
        print("[" + name + channel + "] " + text);
        if (player == null && name.equals("console")) consoleSeen.add(text);
        else player(name).add(channel.isEmpty() ? text : "[" + channel.strip() + "] " + text);
    }

    private synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** A logger printing {@code [NAME] message}, with the level for warnings and errors and any stack trace. */
    Logger logger(String name) {
        return loggers.computeIfAbsent(name, key -> {
            Logger logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                private final java.util.logging.Formatter format = new java.util.logging.SimpleFormatter();

                @Override
                public void publish(LogRecord record) {
                    StringBuilder line = new StringBuilder("[").append(name).append("] ");
                    if (record.getLevel().intValue() >= Level.WARNING.intValue()) line.append(record.getLevel()).append(": ");
                    line.append(format.formatMessage(record));
                    if (record.getThrown() != null) {
                        StringWriter trace = new StringWriter();
                        record.getThrown().printStackTrace(new PrintWriter(trace));
                        line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                    }
                    logSeen.add(line.toString());
                    print(line.toString());
                }

                @Override public void flush() {}
                @Override public void close() {}
            });
            return logger;
        });
    }

    // ---- Server

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.21.8-StandIn (MC: 1.21.8)"; }
    @Override public String getBukkitVersion() { return "1.21.8-R0.1-SNAPSHOT"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public CommandMap getCommandMap() { return plugins; }
    @Override public ConsoleCommandSender getConsoleSender() { return consoleSender; }
    @Override public BukkitScheduler getScheduler() { return bukkitScheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return global; }
    @Override public RegionScheduler getRegionScheduler() { return global; }
    @Override public AsyncScheduler getAsyncScheduler() { return async; }
    @Override public boolean isOwnedByCurrentRegion(Location location) { return ticks.onServerThread(); }
    @Override public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) { return ticks.onServerThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return ticks.onServerThread(); }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        String cached = usercache.get(name.toLowerCase(Locale.ROOT));
        return cached == null ? null : new Offline(offlineId(cached), cached);
    }

    /** A player who has joined before and isn't online. */
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean hasPlayedBefore() { return true; }
        @Override public boolean isOnline() { return false; }
    }
}
