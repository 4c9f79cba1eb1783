package co.callavan.xteleport.core.command;

import co.callavan.xteleport.core.ErrorMessages;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import static co.callavan.xteleport.core.text.Placeholders.text;

/** One use of a command: who sent it and with what arguments. */
public final class Invocation {

    private final ErrorMessages errors;
    private final CommandSpec spec;
    private final CommandSender sender;
    private final String[] args;

    public Invocation(ErrorMessages errors, CommandSpec spec, CommandSender sender, String[] args) {
        this.errors = errors;
        this.spec = spec;
        this.sender = sender;
        this.args = args;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender as a player; the console is refused with the players-only reply. */
    public Player player() {
        if (sender instanceof Player player) {
            return player;
        }
        throw new CommandFailure(errors.playersOnly());
    }

    /** Every argument, as typed. */
    public String[] args() {
        return args.clone();
    }

    /** The argument at {@code index}, or null past the end. */
    public String arg(int index) {
        return index < args.length ? args[index] : null;
    }

    /** Refuses a sender without the permission; a blank one lets anyone. */
    public void require(String permission) {
        if (!permission.isBlank() && !sender.hasPermission(permission)) {
            throw new CommandFailure(errors.noPermission());
        }
    }

    /** The reply that shows how the command is written, for the caller to throw. */
    public CommandFailure usage() {
        return new CommandFailure(errors.usage(), text("usage", spec.usage()));
    }

    /** The argument at {@code index} as a whole number from {@code min} to {@code max}. */
    public int integer(int index, int min, int max) {
        String raw = arg(index);
        if (raw == null) {
            throw usage();
        }
        try {
            int value = Integer.parseInt(raw);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException notANumber) {
            // Answered below, like a number out of range.
        }
        throw new CommandFailure(errors.notANumber(), text("value", raw), text("min", min), text("max", max));
    }
}
