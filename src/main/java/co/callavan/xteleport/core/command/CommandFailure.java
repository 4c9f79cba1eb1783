package co.callavan.xteleport.core.command;

import co.callavan.xteleport.core.text.Message;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Ends a command with a reply: the executor catches it and sends the message. */
public final class CommandFailure extends RuntimeException {

    private final transient Message reply;
    private final transient TagResolver[] placeholders;

    public CommandFailure(Message reply, TagResolver... placeholders) {
        // A refusal, not an error: no stack trace is kept.
        super(null, null, false, false);
        this.reply = reply;
        this.placeholders = placeholders;
    }

    public Message reply() {
        return reply;
    }

    public TagResolver[] placeholders() {
        return placeholders;
    }
}
