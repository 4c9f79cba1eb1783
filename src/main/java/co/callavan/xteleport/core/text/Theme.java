/*
 * Turns the configured prefix and styles into what message rendering needs: compile() builds three
 * style tags, renders the prefix once with them, then bundles those tags, a <prefix> placeholder
 * and the base style into a Compiled value.
 */
package co.callavan.xteleport.core.text;

import co.callavan.xteleport.core.config.Comment;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** The message prefix and the colours behind the theme tags. */

public record Theme(
        @Comment({
                "<prefix> starts the default messages. Make it your server's name, such as",
                "\"<dark_gray>[<gradient:#B48CFF:#5EE08A>MyServer</gradient>]</dark_gray> \", or blank for none."
        })
        String prefix,
        @Comment("The colour of message text that has no tag of its own.") TextStyle base,
        @Comment("<highlight>: names and values, such as a player or a speed.") TextStyle highlight,
        @Comment("<success>: something turned on or done.") TextStyle success,
        @Comment("<error>: something refused or turned off.") TextStyle error
) {

    /** The look of a fresh install. */
    public static final Theme DEFAULTS = new Theme(
            "<#B48CFF>\u00BB</#B48CFF> ",
            TextStyle.parse("<gray>"),
            TextStyle.parse("<#B48CFF>"),
            TextStyle.parse("<#5EE08A>"),
            TextStyle.parse("<#FF6B6B>")
    );

    // The tags resolve <highlight>, <success>, <error> and <prefix>; base is the style for text
    // with no tag of its own.
    record Compiled(TagResolver tags, Style base) {
    }

    Compiled compile() {
        TagResolver customs = TagResolver.resolver(
                style("highlight", highlight),
                style("success", success),
                style("error", error)
        );
        // The prefix is parsed with only the three style tags, so it may use <highlight> and the
        // like but not <prefix> itself; a blank prefix skips parsing and inserts nothing.
        Component prefixComponent = this.prefix.isEmpty() ? Component.empty()
                : MiniMessage.miniMessage().deserialize(this.prefix, customs);
        return new Compiled(
                TagResolver.resolver(customs, Placeholder.component("prefix", prefixComponent)),
                this.base.style());
    }

    private static TagResolver style(String name, TextStyle value) {
        // Each use merges the parsed style into the tagged text, so <success>done</success> with
        // the default theme renders as the #5EE08A colour.
        return TagResolver.resolver(name, Tag.styling(builder -> builder.merge(value.style())));
    }
}
