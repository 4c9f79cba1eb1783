// Stand-in for the Paper API's org.bukkit.entity.Entity, for the stand-in server in stubs/.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface Entity extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** Runs tasks on the thread that owns this entity, following it across regions. */
    EntityScheduler getScheduler();

    /** Moves the entity once the destination chunk is loaded; completes with whether it moved. */
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
}
