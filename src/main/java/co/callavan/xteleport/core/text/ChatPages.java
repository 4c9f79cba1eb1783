package co.callavan.xteleport.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Modifying;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Long lists shown a page at a time in chat, with a footer to turn the pages. */
public final class ChatPages {

    private ChatPages() {
    }

    /** One page of a list: its entries, its number and how many there are. */
    public record Page<T>(List<T> entries, int page, int pages) {
    }

    /** The given page of {@code all}, {@code perPage} to a page; a page past either end is the nearest. */
    public static <T> Page<T> of(List<T> all, int page, int perPage) {
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        int shown = Math.min(Math.max(page, 1), pages);
        int from = (shown - 1) * perPage;
        return new Page<>(List.copyOf(all.subList(from, Math.min(all.size(), from + perPage))), shown, pages);
    }

    /**
     * The page's lines, then the footer when there is more than one page. The footer has
     * {@code <page>} and {@code <pages>}, {@code <has_previous>} and {@code <has_next>} around text
     * shown only when that page exists, and {@code <previous>} and {@code <next>}: {@code command}
     * with {@code {page}} set to that page.
     */
    public static <T> List<Component> lines(Page<T> page, Function<T, Component> line, Message footer,
                                            String command) {
        List<Component> lines = new ArrayList<>();
        page.entries().forEach(entry -> lines.add(line.apply(entry)));
        if (page.pages() > 1 && !footer.isEmpty()) {
            lines.add(footer.chat(
                    Placeholders.text("page", page.page()),
                    Placeholders.text("pages", page.pages()),
                    shownIf("has_previous", page.page() > 1),
                    shownIf("has_next", page.page() < page.pages()),
                    Placeholders.click("previous", command.replace("{page}", Integer.toString(page.page() - 1))),
                    Placeholders.click("next", command.replace("{page}", Integer.toString(page.page() + 1)))));
        }
        return lines;
    }

    /** A tag whose inside shows only when {@code shown}. */
    private static TagResolver shownIf(String name, boolean shown) {
        // Hidden, every node inside is dropped, the text and whatever it holds.
        Modifying hide = (current, depth) -> Component.empty();
        return TagResolver.resolver(name, shown ? Tag.styling(style -> { }) : hide);
    }
}
