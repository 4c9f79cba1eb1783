// Stand-in for the Paper API's org.bukkit.configuration.InvalidConfigurationException, for the stand-in server in stubs/.
package org.bukkit.configuration;

/** A configuration text that can't be read. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
