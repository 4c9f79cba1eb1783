package co.callavan.xteleport.command;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.core.command.CommandFailure;

import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

import static co.callavan.xteleport.core.text.Placeholders.text;
import static net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver;

/// Small seams shared by the command handlers; kept here so each handler names only what is its
/// own.
final class Replies {

    private Replies() {}

    /// Refuses with the unavailable reply until the plugin is ready.
    static void requireReady(final XTeleport plugin) {
        // Throws a `CommandFailure` carrying the unavailable reply; the caller stops there.
        if (!plugin.ready()) {
            throw new CommandFailure(plugin.config().messages().teleport().unavailable());
        }
    }

    /// Continues once `write` has completed, on `sender`'s thread — or tells them it was not
    /// saved.
    static void whenSaved(final XTeleport plugin, final CommandSender sender,
            final CompletableFuture<?> write, final Runnable rest) {
        // `rest` runs only after a successful write, and always on the sender's thread.
        write.whenComplete((done, failure) -> plugin.tasks().sender(sender, () -> {
            if (failure != null) {
                plugin.config().messages().teleport().notSaved().send(sender);
                return;
            }

            rest.run();
        }));
    }

    /// A place in a world, for messages that name one — floored to blocks.
    static TagResolver where(final String world, final double x, final double y, final double z) {
        // The values are floored, not truncated: x -0.5 shows as -1, where a plain cast would give
        // 0.
        return resolver(text("world", world), text("x", (long) Math.floor(x)),
            text("y", (long) Math.floor(y)), text("z", (long) Math.floor(z)));
    }

    /// The page a command line asks for; anything that is not a number is page one, not an
    /// error.
    static int page(final String argument) {
        if (argument == null) {
            return 1;
        }
        try {
            // "0" and "-3" both become page 1.
            return Math.max(1, Integer.parseInt(argument));
        } catch (final NumberFormatException mistyped) {
            return 1;
        }
    }

    /// Whether the token is a page number: digits only, and short enough to parse as an int.
    static boolean isNumber(final String token) {
        // At most 6 digits, so 999999 is the largest token and always fits an int. Leading zeros
        // pass: "007" is page 7.
        return token != null && !token.isEmpty() && token.chars().allMatch(Character::isDigit)
            && token.length() < 7;
    }
}
