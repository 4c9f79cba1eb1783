// Stand-in for the Paper API's org.bukkit.Server, for the stand-in server in stubs/.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player with exactly this name, ignoring case. */
    Player getPlayerExact(String name);

    /** A player who has joined before, found by name without a lookup; null when none has. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    World getWorld(String name);

    World getWorld(UUID uid);

    List<World> getWorlds();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    CommandMap getCommandMap();

    ConsoleCommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    /** Whether the current thread owns the region of that location. */
    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);

    /** Whether the current thread owns the entity. */
    boolean isOwnedByCurrentRegion(Entity entity);
}
