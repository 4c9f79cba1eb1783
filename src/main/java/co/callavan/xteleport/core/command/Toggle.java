package co.callavan.xteleport.core.command;

import java.util.List;

/** A command's settings in the config: on or off, its other names, and who may use it. */
public interface Toggle {

    /** False leaves the command out entirely, so another plugin can have its name. */
    boolean enabled();

    List<String> aliases();

    /** Needed to use the command; blank lets anyone. */
    String permission();
}
