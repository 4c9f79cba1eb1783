package co.callavan.xteleport.core;

import co.callavan.xteleport.core.text.Theme;

/** What the framework itself reads from a plugin's config. */
public interface XenaConfig {

    /** The look every message shares. */
    Theme theme();

    /** The texts the framework answers commands with. */
    ErrorMessages errorMessages();

    /** Whether and where to look for a newer version. */
    UpdateCheckerSettings updateChecker();
}
