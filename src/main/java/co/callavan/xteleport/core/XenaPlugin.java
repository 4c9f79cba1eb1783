package co.callavan.xteleport.core;

import co.callavan.xteleport.core.command.CommandFailure;
import co.callavan.xteleport.core.command.CommandSpec;
import co.callavan.xteleport.core.command.Completions;
import co.callavan.xteleport.core.command.Invocation;
import co.callavan.xteleport.core.command.Toggle;
import co.callavan.xteleport.core.config.ConfigSpec;
import co.callavan.xteleport.core.text.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

import static co.callavan.xteleport.core.text.Placeholders.text;

/**
 * The base of a plugin: loads its config, runs its {@link Setup} and registers what that declares,
 * and gives it an admin command with {@code reload}. Reload tears the last setup down and runs a
 * new one with the config read again.
 */
public abstract class XenaPlugin<C extends Record & XenaConfig> extends JavaPlugin {

    private static final Message RELOADED = Message.of("<prefix><success>Reloaded</success> <highlight><plugin></highlight>.");

    private volatile C config;
    private Tasks tasks;

    /** What the setup in force registered, so the next reload or the disable can undo it. */
    private final List<Module> modules = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();

    /** How config.yml maps to the config record. */
    protected abstract ConfigSpec<C> configSpec();

    protected abstract int bStatsId();

    /** Other names for the admin command. */
    protected abstract List<String> adminAliases();

    /** Declares the modules, commands and permissions for {@code config}. */
    protected abstract void setup(Setup setup, C config);

    /** Runs on disable, after the modules are disabled. */
    protected abstract void shutdown();

    /** The config in force. */
    public C config() {
        return config;
    }

    public Tasks tasks() {
        return tasks;
    }

    /** Needed for the admin command and its subcommands. */
    public String adminPermission() {
        return getName().toLowerCase(Locale.ROOT) + ".admin";
    }

    @Override
    public final void onEnable() {
        tasks = new Tasks(this);
        apply();
        new Metrics(this, bStatsId());
        checkForUpdate();
    }

    @Override
    public final void onDisable() {
        tearDown();
        shutdown();
    }

    /** Reads config.yml again and applies all of it to a new setup. */
    public void reload() {
        tearDown();
        apply();
    }

    private void apply() {
        config = configSpec().load(getDataFolder().toPath().resolve("config.yml"), getLogger());
        Message.theme(config.theme());
        Setup setup = new Setup();
        setup(setup, config);

        CommandMap map = getServer().getCommandMap();
        String prefix = getName().toLowerCase(Locale.ROOT);
        List<CommandSpec> subcommands = new ArrayList<>(setup.subcommands);
        subcommands.add(CommandSpec.named("reload")
                .permission(adminPermission())
                .usage("/" + prefix + " reload")
                .executes(invocation -> {
                    reload();
                    RELOADED.send(invocation.sender(), text("plugin", getName()));
                }));
        List<CommandSpec> specs = new ArrayList<>(setup.commands);
        specs.add(admin(prefix, subcommands));
        for (CommandSpec spec : specs) {
            setup.permission(spec.permission(), spec.permissionDefault());
            Command command = new Registered(spec);
            map.register(prefix, command);
            commands.add(command);
        }
        setup.permissions.forEach((node, byDefault) -> {
            // Another plugin, or a setup that failed half way, may have left the node there.
            if (getServer().getPluginManager().getPermission(node) == null) {
                getServer().getPluginManager().addPermission(new Permission(node, byDefault));
                permissions.add(node);
            }
        });
        for (Setup.Named named : setup.modules) {
            try {
                Module module = named.module().get();
                module.enable();
                modules.add(module);
            } catch (RuntimeException | LinkageError failure) {
                getLogger().log(Level.SEVERE, "Couldn't start " + named.name() + "; the rest runs without it.", failure);
            }
        }
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
    }

    private void tearDown() {
        for (int i = modules.size() - 1; i >= 0; i--) {
            try {
                modules.get(i).disable();
            } catch (RuntimeException failure) {
                getLogger().log(Level.WARNING, "Couldn't stop a module cleanly", failure);
            }
        }
        modules.clear();
        CommandMap map = getServer().getCommandMap();
        for (Command command : commands) {
            command.unregister(map);
            map.getKnownCommands().values().removeIf(known -> known == command);
        }
        commands.clear();
        permissions.forEach(getServer().getPluginManager()::removePermission);
        permissions.clear();
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
    }

    /** The admin command: runs the subcommand named first, or shows the usage. */
    private CommandSpec admin(String prefix, List<CommandSpec> subcommands) {
        String usage = "/" + prefix + " <" + String.join("|", subcommands.stream().map(CommandSpec::name).toList()) + ">";
        return CommandSpec.named(prefix, new Admin(true, adminAliases(), adminPermission()))
                .usage(usage)
                .completes((sender, args) -> {
                    if (args.length == 1) {
                        return Completions.matching(args[0], subcommands.stream()
                                .filter(sub -> sub.allows(sender)).map(CommandSpec::name).toList());
                    }
                    CommandSpec sub = find(subcommands, args[0]);
                    return sub == null || !sub.allows(sender) ? List.of()
                            : sub.complete(sender, Arrays.copyOfRange(args, 1, args.length));
                })
                .executes(invocation -> {
                    String name = invocation.arg(0);
                    if (name == null) {
                        throw invocation.usage();
                    }
                    CommandSpec sub = find(subcommands, name);
                    if (sub == null) {
                        throw new CommandFailure(config.errorMessages().unknownSubcommand(), text("usage", usage));
                    }
                    String[] args = invocation.args();
                    run(sub, invocation.sender(), Arrays.copyOfRange(args, 1, args.length));
                });
    }

    /** The admin command's settings, which come from the plugin rather than its config. */
    private record Admin(boolean enabled, List<String> aliases, String permission) implements Toggle {
    }

    private static CommandSpec find(List<CommandSpec> subcommands, String name) {
        return subcommands.stream().filter(sub -> sub.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Runs a command for a sender: a refused permission, a {@link CommandFailure} and any other
     * failure each answer with their reply.
     */
    private void run(CommandSpec spec, CommandSender sender, String[] args) {
        var errors = config.errorMessages();
        try {
            if (!spec.allows(sender)) {
                throw new CommandFailure(errors.noPermission());
            }
            spec.execute(new Invocation(errors, spec, sender, args));
        } catch (CommandFailure failure) {
            failure.reply().send(sender, failure.placeholders());
        } catch (RuntimeException failure) {
            getLogger().log(Level.SEVERE, "/" + spec.name() + " failed", failure);
            errors.failed().send(sender);
        }
    }

    /** A spec as the server's command map holds it. */
    private final class Registered extends Command {

        private final CommandSpec spec;

        Registered(CommandSpec spec) {
            super(spec.name(), spec.description(), spec.usage(), spec.aliases());
            this.spec = spec;
            setPermission(spec.permission().isBlank() ? null : spec.permission());
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            run(spec, sender, args);
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return spec.allows(sender) ? spec.complete(sender, args) : List.of();
        }
    }

    /** Off the server's threads, reads the newest version number and logs when it is newer. */
    private void checkForUpdate() {
        var settings = config.updateChecker();
        if (!settings.enabled()) {
            return;
        }
        String running = getPluginMeta().getVersion();
        tasks.async(() -> {
            try {
                URLConnection connection = URI.create(settings.url()).toURL().openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                String newest;
                try (InputStream in = connection.getInputStream()) {
                    newest = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
                }
                if (newer(newest, running)) {
                    getLogger().info("A new version is out: " + newest + " (this is " + running + ").");
                }
            } catch (IOException | RuntimeException failure) {
                getLogger().info("Couldn't check for a new version: " + failure.getMessage());
            }
        });
    }

    /** Whether version {@code a} comes after {@code b}, comparing their numbers in turn. */
    static boolean newer(String a, String b) {
        String[] left = a.split("[.-]");
        String[] right = b.split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return l > r;
            }
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
