package co.callavan.xteleport.core.text;

import co.callavan.xteleport.core.config.Codec;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A set of MiniMessage tags giving one plain style, such as {@code <bold><#B48CFF>}.
 *
 * <p>{@link #parse} rejects gradients, rainbows, clicks and hovers with a reason. The tags are kept
 * alongside the resolved {@link Style}.
 */
public final class TextStyle {

    /** No tags at all. */
    public static final TextStyle NONE = new TextStyle("", Style.empty());

    private final String tags;
    private final Style style;

    private TextStyle(String tags, Style style) {
        this.tags = tags;
        this.style = style;
    }

    public String tags() {
        return this.tags;
    }

    public Style style() {
        return this.style;
    }

    /**
     * Parses space-separated tags such as {@code gray bold} or tags such as {@code <#B48CFF><bold>},
     * throwing {@link IllegalArgumentException} with a reason if they aren't a single plain style.
     */
    public static TextStyle parse(String raw) {
        String tags = raw.trim();
        if (tags.isEmpty()) {
            return NONE;
        }
        // Bare words become tags, so "gray bold" is read as "<gray><bold>". Input starting with
        // "<" is used as written.
        String grouped = tags.startsWith("<") ? tags : "<" + String.join("><", tags.split("\\s+")) + ">";
        // Render two marks under the tags and read back the style each one ends up with.
        Component resolved = MiniMessage.miniMessage().deserialize(grouped + MARK + MARK);
        // A tag MiniMessage can't resolve stays in the output as literal text, as do words that
        // aren't tags, so anything but the two bare marks is refused.
        if (!PlainTextComponentSerializer.plainText().serialize(resolved).equals(MARK + MARK)) {
            throw new IllegalArgumentException("isn't a colour or style, such as <gray> or <#B48CFF><bold>");
        }
        List<Style> marks = new ArrayList<>();
        collectMarkStyles(resolved, Style.empty(), marks);
        // A single plain style gives both marks the same style, while a gradient or rainbow
        // colours each mark differently.
        if (marks.stream().distinct().count() > 1) {
            throw new IllegalArgumentException(
                    "can't be a gradient or rainbow; put those in the prefix or a message instead");
        }
        Style style = marks.isEmpty() ? Style.empty() : marks.get(0);
        // Only colours and decorations are allowed, because this style is later applied to whole
        // messages.
        if (style.clickEvent() != null || style.hoverEvent() != null || style.insertion() != null) {
            throw new IllegalArgumentException("can only be colours and decorations, not clicks or hovers");
        }
        return new TextStyle(tags, style);
    }

    /** A private-use character used to find the parsed style. */
    private static final String MARK = "\uE000";

    /** Collects the merged style each mark character renders under. */
    private static void collectMarkStyles(Component component, Style inherited, List<Style> found) {
        // The child's own values win, and the parent fills only what the child leaves unset, just
        // as rendering inherits.
        Style style = component.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        if (component instanceof TextComponent text) {
            // One entry is added per mark, so a text node holding both marks adds its style twice.
            text.content().chars().filter(c -> c == MARK.charAt(0)).forEach(c -> found.add(style));
        }
        for (Component child : component.children()) {
            collectMarkStyles(child, style, found);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes by the tags as written, so "gray" and "<gray>" are unequal even though
        // they give the same style.
        return other instanceof TextStyle that && this.tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    @Override
    public String toString() {
        return this.tags;
    }

    /** Writes the tags as a string and parses them when read. */
    public static final Codec<TextStyle> CODEC = new Codec<>() {
        @Override
        public TextStyle decode(Object raw) {
            // Throws IllegalArgumentException with the parse reason when the stored tags are
            // refused.
            return parse(raw.toString());
        }

        @Override
        public Object encode(TextStyle value) {
            // Writes the trimmed tags as the user gave them, so a round trip keeps their form.
            return value.tags;
        }
    };
}
