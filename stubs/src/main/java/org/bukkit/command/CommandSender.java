// Stand-in for the Paper API's org.bukkit.command.CommandSender, for the stand-in server in stubs/.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Whoever runs a command; Adventure's Audience gives it sendMessage(Component) and sendActionBar. */
public interface CommandSender extends Audience, Permissible {

    void sendMessage(String message);

    String getName();
}
