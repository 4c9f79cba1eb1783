package co.callavan.xteleport.core.command;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/** How a command is named, who may use it, how it completes and what it does. */
public final class CommandSpec {

    /** The suggestions for the arguments typed so far, the last one partial. */
    @FunctionalInterface
    public interface Completer {
        List<String> complete(CommandSender sender, String[] args);
    }

    private final String name;
    private final List<String> aliases;
    private String permission;
    private PermissionDefault permissionDefault = PermissionDefault.OP;
    private String description = "";
    private String usage;
    private Completer completer = (sender, args) -> List.of();
    private Consumer<Invocation> executor = invocation -> {
    };

    private CommandSpec(String name, List<String> aliases, String permission) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.usage = "/" + name;
    }

    /** A command with its aliases and permission from the config. */
    public static CommandSpec named(String name, Toggle toggle) {
        return new CommandSpec(name, toggle.aliases(), toggle.permission());
    }

    /** A subcommand, or a command with no settings of its own. */
    public static CommandSpec named(String name) {
        return new CommandSpec(name, List.of(), "");
    }

    public CommandSpec permission(String permission) {
        this.permission = permission;
        return this;
    }

    /** Who has the permission when nothing grants it; operators only unless set. */
    public CommandSpec permissionDefault(PermissionDefault permissionDefault) {
        this.permissionDefault = permissionDefault;
        return this;
    }

    public CommandSpec description(String description) {
        this.description = description;
        return this;
    }

    public CommandSpec usage(String usage) {
        this.usage = usage;
        return this;
    }

    public CommandSpec completes(Completer completer) {
        this.completer = completer;
        return this;
    }

    public CommandSpec executes(Consumer<Invocation> executor) {
        this.executor = executor;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String permission() {
        return permission;
    }

    public PermissionDefault permissionDefault() {
        return permissionDefault;
    }

    public String description() {
        return description;
    }

    public String usage() {
        return usage;
    }

    /** Whether the sender may use it: a blank permission lets anyone. */
    public boolean allows(CommandSender sender) {
        return permission.isBlank() || sender.hasPermission(permission);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        return completer.complete(sender, args);
    }

    public void execute(Invocation invocation) {
        executor.accept(invocation);
    }
}
