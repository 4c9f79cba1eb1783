package co.callavan.xteleport.core.player;

import co.callavan.xteleport.core.Tasks;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Finds players by name, online or among those the server has seen. */
public final class Profiles {

    /** Who a name belongs to, spelled as the server knows it. */
    public record Profile(UUID id, String name) {
    }

    private final Tasks tasks;

    public Profiles(Tasks tasks) {
        this.tasks = tasks;
    }

    /** The player of that name; empty for a name that never joined. */
    public CompletableFuture<Optional<Profile>> byName(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(Optional.of(new Profile(online.getUniqueId(), online.getName())));
        }
        // The server's cache of players may be read from disk, so it is asked off its threads.
        CompletableFuture<Optional<Profile>> found = new CompletableFuture<>();
        tasks.async(() -> {
            OfflinePlayer known = Bukkit.getOfflinePlayerIfCached(name);
            found.complete(known == null ? Optional.empty()
                    : Optional.of(new Profile(known.getUniqueId(), known.getName() == null ? name : known.getName())));
        });
        return found;
    }
}
