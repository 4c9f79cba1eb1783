package co.callavan.xteleport.rtp;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.api.RtpSettings;
import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.config.XTConfig;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;

/**
 * The {@code /rtp} settings: which worlds it opens, their rules, the blocked
 * biomes, and the {@link Search} that finds the spots.
 */
public final class Rtp {

    private final Search search;

    /**
     * configure replaces both fields whole, so readers see a complete value and never a half-built
     * one.
     */
    private volatile XTConfig.Rtp settings;
    private volatile Set<Biome> blockedBiomes = Set.of();

    public Rtp(XTeleport plugin) {
        this.search = new Search(plugin, plugin::loadChunk);
    }

    public void configure(XTConfig.Rtp rtp, Logger logger) {
        Registry<Biome> biomes = RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME);
        Set<Biome> blocked = new HashSet<>();
        for (String raw : rtp.blockedBiomes()) {
            // Matching is case-insensitive and ignores surrounding spaces, e.g. "
            // Minecraft:Deep_Dark " becomes minecraft:deep_dark.
            var key = NamespacedKey.fromString(raw.toLowerCase(Locale.ROOT).strip());
            Biome biome = key == null ? null : biomes.get(key);
            // An unknown name is logged and left out instead of failing the whole config.
            if (biome == null) {
                logger.warning("config.yml: rtp.blocked-biomes: \"" + raw + "\" isn't a biome, so it's skipped.");
            } else {
                blocked.add(biome);
            }
        }
        this.blockedBiomes = Set.copyOf(blocked);
        this.settings = rtp;
    }

    public XTConfig.Rtp settings() {
        return settings;
    }

    /** The enabled rules for a world, if the player has their permission, or null. */
    public Settings.RtpWorld allowed(Player player, World world) {
        Settings.RtpWorld rules = rules(world);
        // && binds tighter than ||: a blank permission lets anyone in, otherwise the player needs
        // it.
        return rules == null || !rules.permission().isBlank() && !player.hasPermission(rules.permission())
                ? null : rules;
    }

    /** The enabled rules for a world, or null. */
    public Settings.RtpWorld rules(World world) {
        Settings.RtpWorld rules = settings.worlds().get(world.getName());
        // Worlds are looked up by name; a world that is absent or disabled both give null.
        return rules == null || !rules.enabled() ? null : rules;
    }

    public Search.Start begin(UUID player) {
        // The cap is the maxSearches in force at the moment of the call.
        return search.begin(player, settings.maxSearches());
    }

    public void end(UUID player) {
        search.end(player);
    }

    public boolean searching(UUID player) {
        return search.searching(player);
    }

    public CompletableFuture<Search.Found> find(World world, Settings.RtpWorld rules) {
        // Read once so attempts and onlyGenerated come from one config, even if configure runs
        // during this call.
        var rtp = settings;
        int centerX = rules.centerX(), centerZ = rules.centerZ();
        if (rules.centerOnSpawn()) {
            try {
                var spawn = world.getSpawnLocation();
                centerX = spawn.getBlockX();
                centerZ = spawn.getBlockZ();
            } catch (RuntimeException e) {
                // A world that won't give its spawn fails the search instead of throwing.
                return CompletableFuture.failedFuture(e);
            }
        }
        return search.find(world, new Search.Area(
                centerX, centerZ, rules.minRadius(), rules.maxRadius(),
                rtp.attempts(), rtp.onlyGenerated(), rules.allowMainIsland(), blockedBiomes));
    }

    /**
     * Searches with the caller's own centre, radii and attempts; the End's
     * main island is never allowed.
     */
    public CompletableFuture<Search.Found> find(World world, RtpSettings wanted) {
        // The configured blocked biomes still apply to a caller's own settings.
        return search.find(world, new Search.Area(
                wanted.centerX(), wanted.centerZ(), wanted.minRadius(), wanted.maxRadius(),
                wanted.attempts(), wanted.onlyGenerated(), false, blockedBiomes));
    }
}
