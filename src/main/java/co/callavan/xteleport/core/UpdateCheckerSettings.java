package co.callavan.xteleport.core;

import co.callavan.xteleport.core.config.Comment;

/**
 * Whether to look for a newer version on enable, and where its number is read from.
 *
 * @param url a page whose whole text is the newest version number, such as {@code 1.2.0}
 */
public record UpdateCheckerSettings(
        @Comment("Look for a new version when the server starts.")
        boolean enabled,
        @Comment("Where the newest version number is read from.")
        String url
) {

    public static final UpdateCheckerSettings DEFAULTS =
            new UpdateCheckerSettings(true, "https://plugins.example/xteleport/version.txt");
}
