// Stand-in for the Paper API's org.bukkit.command.CommandMap, for the stand-in server in stubs/.
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {

    /**
     * Registers under the command's label and aliases, and under {@code fallbackPrefix:label};
     * false when the label itself was taken, so only the prefixed form points at it.
     */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    /** Every registered label, prefixed ones included; live, so removing an entry unregisters that label. */
    Map<String, Command> getKnownCommands();
}
