package co.callavan.xteleport.core;

import co.callavan.xteleport.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

/** What one setup declares: its modules, commands, admin subcommands and permissions. */
public final class Setup {

    record Named(String name, Supplier<Module> module) {
    }

    final List<Named> modules = new ArrayList<>();
    final List<CommandSpec> commands = new ArrayList<>();
    final List<CommandSpec> subcommands = new ArrayList<>();
    /** The first default declared for a node wins, as a permission can be registered only once. */
    final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();

    Setup() {
    }

    /** A module, enabled in the order declared; the supplier runs once per setup. */
    public void module(String name, Supplier<Module> module) {
        modules.add(new Named(name, module));
    }

    public void command(CommandSpec command) {
        commands.add(command);
    }

    /** A subcommand of the admin command. */
    public void subcommand(CommandSpec command) {
        subcommands.add(command);
    }

    /** A permission and who has it by default; a blank node is skipped. */
    public void permission(String node, PermissionDefault byDefault) {
        if (!node.isBlank()) {
            permissions.putIfAbsent(node, byDefault);
        }
    }
}
