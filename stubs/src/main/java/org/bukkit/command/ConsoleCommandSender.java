// Stand-in for the Paper API's org.bukkit.command.ConsoleCommandSender, for the stand-in server in stubs/.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
