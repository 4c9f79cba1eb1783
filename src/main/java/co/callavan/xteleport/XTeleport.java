package co.callavan.xteleport;

import co.callavan.xteleport.command.AdminCommands;
import co.callavan.xteleport.command.HomeCommands;
import co.callavan.xteleport.command.RtpCommand;
import co.callavan.xteleport.command.TpaCommands;
import co.callavan.xteleport.command.WarpCommands;
import co.callavan.xteleport.config.XTConfig;
import co.callavan.xteleport.core.Setup;
import co.callavan.xteleport.core.XenaPlugin;
import co.callavan.xteleport.core.config.ConfigSpec;
import co.callavan.xteleport.core.db.StorageSettings;
import co.callavan.xteleport.core.player.Profiles;
import co.callavan.xteleport.home.HomeLimits;
import co.callavan.xteleport.home.Homes;
import co.callavan.xteleport.hook.TeleportPlaceholders;
import co.callavan.xteleport.rtp.Rtp;
import co.callavan.xteleport.storage.Store;
import co.callavan.xteleport.teleport.Teleporter;
import co.callavan.xteleport.tpa.Requests;
import co.callavan.xteleport.warp.Places;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.PermissionDefault;

/**
 * Main class of the plugin: opens storage and the services once, and registers the module set
 * on each {@code setup}.
 */
public class XTeleport extends XenaPlugin<XTConfig> {

    /** Permission for an unlimited number of homes. */
    public static final String UNLIMITED_HOMES = "xteleport.homes.unlimited";

    /** Permission that is allowed even when {@code /tptoggle} is off. */
    public static final String TPTOGGLE_BYPASS = "xteleport.tptoggle.bypass";

    private Store store;
    private Homes homes;
    private HomeLimits homeLimits;
    private Places places;
    private Requests requests;
    private Teleporter teleporter;
    private Rtp rtp;
    private Profiles profiles;
    private Api api;

    @Override
    protected ConfigSpec<XTConfig> configSpec() {
        return XTConfig.SPEC;
    }

    @Override
    protected int bStatsId() {
        return 35423;
    }

    @Override
    protected List<String> adminAliases() {
        return List.of("xtp");
    }

    /**
     * Registers the modules for the configuration in force.
     */
    @Override
    protected void setup(Setup setup, XTConfig config) {
        // store is null only before the first setup. Services are built once, and later setups
        // reuse them, so storage settings change only on restart.
        if (store == null) {
            start(config);
        }
        // Unlike storage, the random-teleport settings are reapplied on every setup.
        rtp.configure(config.rtp(), getLogger());
        // Don't trust a cached count granted under a different config through a reload.
        homeLimits.clear();

        setup.module("players", () -> new PlayerListener(this));
        XTConfig.Spawn spawn = config.spawn();
        // With every spawn option off, the listener isn't registered at all.
        if (spawn.onFirstJoin() || spawn.onEveryJoin() || spawn.onRespawn())
            setup.module("spawn", () -> new SpawnListener(this));
        // The placeholder hook is a module, set up only when PlaceholderAPI is enabled.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            setup.module("placeholders", PlaceholderModule::new);
        }
        // The same instance every time, so the service registered on enable is the one
        // unregistered on disable.
        setup.module("api", () -> api);

        HomeCommands.register(setup, this, config.commands());
        TpaCommands.register(setup, this, config.commands());
        WarpCommands.register(setup, this, config.commands());
        RtpCommand.register(setup, this, config.commands());
        AdminCommands.specs(this).forEach(setup::subcommand);

        // All bypass nodes default to operators only.
        for (String node : List.of(
                Teleporter.WARMUP_BYPASS,
                Teleporter.COOLDOWN_BYPASS,
                Teleporter.COST_BYPASS,
                UNLIMITED_HOMES,
                TPTOGGLE_BYPASS)) {
            setup.permission(node, PermissionDefault.OP);
        }
    }

    /** Created once, from the startup configuration. */
    private void start(XTConfig config) {
        store = openStore(config.storage());
        // Homes is given a check for whether a player is online.
        homes = new Homes(this.store, id -> Bukkit.getPlayer(id) != null);
        homeLimits = new HomeLimits();
        places = new Places(this.store);
        requests = new Requests();
        teleporter = new Teleporter(this);
        rtp = new Rtp(this);
        profiles = new Profiles(tasks());
        api = new Api(this);

        // Once storage is open, load the warps and the spawn; a failure is logged here.
        this.store.opened()
            .thenCompose(database -> this.store.loadServer())
            .whenComplete((data, failure) -> {
                if (failure != null) {
                    // Chained futures usually wrap the real error in a CompletionException; the
                    // cause carries the useful message.
                    var cause = failure.getCause() != null ? failure.getCause() : failure;
                    getLogger().severe(cause.getMessage());
                    getLogger().severe(
                            "xTeleport can't keep homes or warps without its database."
                                    + " Fix storage in config.yml and restart."
                    );
                    // After a failure places never load, so ready() stays false.
                    return;
                }

                // Warps and spawn are loaded before homes are prefetched.
                places.load(data);
                getLogger().info(
                        "Loaded " + data.warps().size()
                                + (data.warps().size() == 1 ? " warp" : " warps")
                                + (data.spawn() == null ? "" : " and the spawn")
                                + " from " + this.store.description() + "."
                );
                // Prefetch home data for already-online players that missed the join event
                // (plugin enabled or reloaded after them joining).
                Bukkit.getOnlinePlayers().forEach(player -> homes.of(player.getUniqueId()));
            });
    }

    /**
     * The PlaceholderAPI expansion as a module: registered on enable and unregistered on disable.
     */
    private final class PlaceholderModule implements co.callavan.xteleport.core.Module {

        private TeleportPlaceholders expansion;

        @Override
        public void enable() {
            // A fresh expansion on each enable, so a re-enable after disable never reuses an
            // unregistered one.
            expansion = new TeleportPlaceholders(XTeleport.this);
            expansion.register();
        }

        @Override
        public void disable() {
            expansion.unregister();
        }
    }

    @Override
    protected void shutdown() {
        // A null store means start never ran and there is nothing to clear or close.
        if (store == null) return;
        // In-flight teleports and requests are dropped before storage closes. The close waits at
        // most 10 seconds.
        teleporter.clear();
        requests.clear();
        store.close(10, TimeUnit.SECONDS);
    }

    /**
     * Opens the configured store, with paths rooted at the plugin folder.
     */
    protected Store openStore(StorageSettings settings) {
        return Store.open(settings, getDataFolder().toPath(), getLogger());
    }

    /**
     * Loads a chunk with Paper's async loader; {@code generate} says whether a missing chunk
     * may be generated.
     */
    public CompletableFuture<Chunk> loadChunk(World world, int x, int z, boolean generate) {
        // With generate false, a chunk that was never generated completes the future with null.
        return world.getChunkAtAsync(x, z, generate);
    }

    /**
     * Moves a player with Paper's async teleport; the future completes with whether the
     * teleport went through.
     */
    public CompletableFuture<Boolean> move(Player player, Location to) {
        // Teleport events see the cause COMMAND.
        return player.teleportAsync(to, PlayerTeleportEvent.TeleportCause.COMMAND);
    }

    /** Whether storage is up and the places finished their initial load. */
    public boolean ready() {
        // The null check covers calls made before the first setup.
        return store != null && store.ready() && places.loaded();
    }

    public Store store() {
        return store;
    }

    public Homes homes() {
        return homes;
    }

    public HomeLimits homeLimits() {
        return homeLimits;
    }

    public Places places() {
        return places;
    }

    public Requests requests() {
        return requests;
    }

    public Teleporter teleporter() {
        return teleporter;
    }

    public Rtp rtp() {
        return rtp;
    }

    public Profiles profiles() {
        return profiles;
    }
}
