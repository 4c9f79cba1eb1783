package co.callavan.xteleport.core.command;

import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Tab-completion suggestions. */
public final class Completions {

    private Completions() {
    }

    /** The options starting with {@code prefix}, ignoring case. */
    public static List<String> matching(String prefix, Collection<String> options) {
        return options.stream()
                .filter(option -> option.regionMatches(true, 0, prefix, 0, prefix.length()))
                .toList();
    }

    /** Online players the sender can see whose names start with {@code prefix}. */
    public static List<String> players(CommandSender sender, String prefix) {
        return matching(prefix, Bukkit.getOnlinePlayers().stream()
                .filter(player -> !(sender instanceof Player viewer) || viewer.canSee(player))
                .map(Player::getName)
                .toList());
    }

    /** As {@link #players(CommandSender, String)}, only when the permission is blank or held. */
    public static List<String> players(CommandSender sender, String prefix, String permission) {
        return permission.isBlank() || sender.hasPermission(permission) ? players(sender, prefix) : List.of();
    }
}
