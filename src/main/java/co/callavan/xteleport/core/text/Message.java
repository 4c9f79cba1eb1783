package co.callavan.xteleport.core.text;

import co.callavan.xteleport.core.config.Codec;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * A MiniMessage text from the config, rendered with the theme in force: {@code <prefix>},
 * {@code <highlight>}, {@code <success>} and {@code <error>}, over the theme's base colour.
 * A blank message sends nothing.
 */
public final class Message {

    private static final Message EMPTY = new Message("");

    /** The theme every message renders with; the plugin sets it on enable and reload. */
    private static volatile Theme.Compiled theme = Theme.DEFAULTS.compile();

    private final String raw;

    private Message(String raw) {
        this.raw = raw;
    }

    public static Message of(String raw) {
        return raw.isBlank() ? EMPTY : new Message(raw);
    }

    public static Message empty() {
        return EMPTY;
    }

    /** Makes {@code applied} the look of every message from now on. */
    public static void theme(Theme applied) {
        theme = applied.compile();
    }

    public String raw() {
        return raw;
    }

    public boolean isEmpty() {
        return raw.isBlank();
    }

    /** The rendered text, for lines that are put together before sending. */
    public Component chat(TagResolver... placeholders) {
        Theme.Compiled look = theme;
        Component parsed = MiniMessage.miniMessage().deserialize(raw,
                TagResolver.resolver(look.tags(), TagResolver.resolver(placeholders)));
        // Text with no colour of its own takes the base colour.
        return parsed.applyFallbackStyle(look.base());
    }

    /** Sends it to the chat of a player or the console. */
    public void send(Audience to, TagResolver... placeholders) {
        if (!isEmpty()) {
            to.sendMessage(chat(placeholders));
        }
    }

    /** Shows it on a player's action bar. */
    public void actionBar(Audience to, TagResolver... placeholders) {
        if (!isEmpty()) {
            to.sendActionBar(chat(placeholders));
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Message that && raw.equals(that.raw);
    }

    @Override
    public int hashCode() {
        return raw.hashCode();
    }

    @Override
    public String toString() {
        return raw;
    }

    /** Written as the MiniMessage string; a list or section in its place is refused. */
    public static final Codec<Message> CODEC = new Codec<>() {
        @Override
        public Message decode(Object raw) {
            if (raw instanceof Map<?, ?> || raw instanceof List<?>) {
                throw new IllegalArgumentException("isn't a text");
            }
            return of(String.valueOf(raw));
        }

        @Override
        public Object encode(Message value) {
            return value.raw;
        }
    };
}
