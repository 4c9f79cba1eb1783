// Stand-in for the Paper API's org.bukkit.plugin.InvalidDescriptionException, for the stand-in server in stubs/.
package org.bukkit.plugin;

/** A plugin.yml that can't be read, or lacks what a plugin needs. */
public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
