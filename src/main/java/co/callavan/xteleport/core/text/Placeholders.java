package co.callavan.xteleport.core.text;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** The values a message's own tags stand for. */
public final class Placeholders {

    private Placeholders() {
    }

    /** {@code <key>} shows the value as it is, never read as tags. */
    public static TagResolver text(String key, Object value) {
        return Placeholder.unparsed(key, String.valueOf(value));
    }

    /**
     * {@code <key>} stands for a command, put into the message before it is read, so it works
     * inside {@code <click:run_command:'<key>'>} and hover texts as well as in plain text.
     */
    public static TagResolver click(String key, String command) {
        // Escaped, so a name can't add tags of its own, and quotes can't end the argument early.
        String safe = MiniMessage.miniMessage().escapeTags(command).replace("'", "\\'");
        return TagResolver.resolver(key, Tag.preProcessParsed(safe));
    }
}
