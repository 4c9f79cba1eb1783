/*
 * Holds the replies sent when a command is refused or fails, as a record whose components carry
 * the comments written beside them in the config, plus a default text for each. XenaPlugin and
 * Invocation throw CommandFailure with one of these replies and fill its placeholders, such as
 * usage, value, min and max.
 */
package co.callavan.xteleport.core;

import co.callavan.xteleport.core.config.Comment;
import co.callavan.xteleport.core.text.Message;

/** The replies every command shares when it can't do what was asked. */
public record ErrorMessages(
        @Comment("Something went wrong; the console has the details.")
        Message failed,
        @Comment("<player> isn't online.")
        Message playerNotFound,
        Message noPermission,
        @Comment("A console using a command only players can.")
        Message playersOnly,
        @Comment("<usage> is how the command is written.")
        Message usage,
        @Comment("<value> isn't a whole number from <min> to <max>.")
        Message notANumber,
        @Comment("<usage> lists the subcommands.")
        Message unknownSubcommand
) {

    /**
     * Arguments follow the component order. The first fills failed, and the last two, usage and
     * unknownSubcommand, share one text because XenaPlugin puts the subcommand list into the usage
     * placeholder for unknownSubcommand.
     */
    public static final ErrorMessages DEFAULTS = new ErrorMessages(
            Message.of("<prefix><error>Something went wrong. Tell staff."),
            Message.of("<prefix><error><highlight><player></highlight> isn't online."),
            Message.of("<prefix><error>You don't have permission to do that."),
            Message.of("<prefix><error>Only players can do that."),
            Message.of("<prefix><error>Use <highlight><usage></highlight>."),
            Message.of("<prefix><error><highlight><value></highlight> isn't a number from <min> to <max>."),
            Message.of("<prefix><error>Use <highlight><usage></highlight>."));
}
