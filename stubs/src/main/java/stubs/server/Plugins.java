// Part of the plain stand-in for a Paper server (stubs/): plugins, events, permissions, commands and services.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.jar.JarFile;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin manager, services manager and command map of the stand-in server. */
final class Plugins implements PluginManager, ServicesManager, CommandMap {

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    // ---- loading, enabling, disabling

    JavaPlugin load(File jar) throws IOException, InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar); InputStream yml = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(yml);
        } catch (NullPointerException e) {
            throw new InvalidDescriptionException(jar.getName() + " has no plugin.yml");
        }
        return load(description, new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
    }

    JavaPlugin load(ClassLoader loader) throws IOException, InvalidDescriptionException {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new InvalidDescriptionException("No plugin.yml on that class path");
        try (InputStream in = yml.openStream()) {
            return load(new PluginDescriptionFile(in), loader);
        }
    }

    private JavaPlugin load(PluginDescriptionFile description, ClassLoader loader) throws InvalidDescriptionException {
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InvalidDescriptionException(e, "Can't make " + description.getMain());
        }
        return add(plugin, description);
    }

    JavaPlugin add(JavaPlugin plugin, PluginDescriptionFile description) {
        if (plugins.containsKey(description.getName())) throw new IllegalArgumentException(description.getName() + " is loaded already");
        plugin.init(server, description, server.folder().resolve("plugins").resolve(description.getName()).toFile(),
                server.logger(description.getName()));
        plugins.put(description.getName(), plugin);
        server.ticks().exec(() -> {
            plugin.onLoad();
        });
        return plugin;
    }

    /** Enables the loaded plugins that aren't, those a plugin soft-depends on first. */
    void enableAll() {
        List<JavaPlugin> order = new ArrayList<>();
        for (JavaPlugin plugin : snapshot()) place(plugin, order, new ArrayList<>());
        for (JavaPlugin plugin : order) enable(plugin);
    }

    private void place(JavaPlugin plugin, List<JavaPlugin> order, List<JavaPlugin> visiting) {
        if (order.contains(plugin) || visiting.contains(plugin)) return;
        visiting.add(plugin);
        List<String> before = new ArrayList<>(plugin.getDescription().getDepend());
        before.addAll(plugin.getDescription().getSoftDepend());
        for (String name : before) {
            JavaPlugin other = plugins.get(name);
            // A dependency that is not loaded is passed over and the plugin is still enabled,
            // while Bukkit refuses to load a plugin whose depend entry names no loaded plugin; a
            // dependency cycle is also cut short by the visiting list rather than reported.
            if (other != null) place(other, order, visiting);
        }
        order.add(plugin);
    }

    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        server.ticks().exec(() -> {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", e);
                disable(plugin);
            }
        });
    }

    void disable(JavaPlugin plugin) {
        server.ticks().exec(() -> {
            if (plugin.isEnabled()) {
                plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    plugin.setEnabled(false);
                } catch (Throwable e) {
                    plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, e);
                }
            }
            // Tasks, listeners and services are cleared here even for a plugin that was never
            // enabled; Bukkit's disablePlugin runs this cleanup only inside its isEnabled check.
            server.ticks().cancel(plugin, task -> true);
            HandlerList.unregisterAll(plugin);
            unregisterAll(plugin);
        });
    }

    /** Disables every plugin, the last enabled first. */
    void disableAll() {
        List<JavaPlugin> all = snapshot();
        for (int i = all.size() - 1; i >= 0; i--) disable(all.get(i));
    }

    List<JavaPlugin> snapshot() {
        synchronized (plugins) {
            return List.copyOf(plugins.values());
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No enabled check is made: Bukkit's registerEvents throws IllegalPluginAccessException
        // for a plugin that isn't enabled, whereas this stub takes the listener and callEvent
        // skips it for as long as the plugin stays disabled.
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || method.isBridge() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                Class<?> event = method.getParameterTypes()[0];
                method.setAccessible(true);
                handlers(event).register(new RegisteredListener(listener, (target, fired) -> {
                    if (!event.isInstance(fired)) return;
                    try {
                        method.invoke(target, fired);
                    } catch (InvocationTargetException e) {
                        throw new EventException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new EventException(e);
                    }
                }, handler.priority(), plugin, handler.ignoreCancelled()));
            }
        }
    }

    /** The HandlerList of an event class, from its static getHandlerList or its superclass's. */
    private static HandlerList handlers(Class<?> event) {
        for (Class<?> type = event; type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // Try the superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't get the handlers of " + event.getName(), e);
            }
        }
        // Bukkit throws IllegalPluginAccessException when no static getHandlerList is found; this
        // stub throws IllegalArgumentException instead.
        throw new IllegalArgumentException(event.getName() + " has no static getHandlerList method");
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made here: Bukkit throws IllegalStateException when an asynchronous
        // event is called on the main thread or a synchronous one off it, while this stub runs any
        // event on whatever thread calls it.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                listener.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + listener.getPlugin().getName(), cause);
            }
        }
    }

    // ---- permissions

    @Override
    public void addPermission(Permission permission) {
        // The permission is only stored; Bukkit's addPermission also works out its default
        // permission and recalculates the permissions of the permissibles that depend on it.
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    @Override public void removePermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }
    @Override public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    // ---- services

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>());
        // No ServiceRegisterEvent is fired, unlike Bukkit's services manager; likewise unregister
        // and unregisterAll fire no ServiceUnregisterEvent.
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // A stable sort: the highest priority first, the earliest first within one.
        List<RegisteredServiceProvider<?>> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.naturalOrder());
        services.put(service, new CopyOnWriteArrayList<>(sorted));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> list = services.get(service);
        if (list != null) list.removeIf(registered -> registered.getProvider() == provider);
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.values().forEach(list -> list.removeIf(registered -> registered.getPlugin() == plugin));
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = services.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.getFirst();
    }

    // ---- commands

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).strip();
        String label = command.getName().toLowerCase(Locale.ROOT).strip();
        commands.put(prefix + ":" + label, command);
        boolean got = commands.putIfAbsent(label, command) == null;
        for (String alias : command.getAliases()) {
            String name = alias.toLowerCase(Locale.ROOT).strip();
            commands.put(prefix + ":" + name, command);
            commands.putIfAbsent(name, command);
        }
        command.register(this);
        return got;
    }

    @Override public Command getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Map<String, Command> getKnownCommands() { return commands; }

    /** Runs a command line (without its slash) as the sender, on the server thread. */
    void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        try {
            command.execute(sender, words[0], args);
        } catch (Throwable e) {
            server.logger("Server").log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** The completions of a partial command line (without its slash): labels, then the command's own. */
    List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        if (words.length == 1) {
            // Labels are offered without checking the sender's permission; Bukkit's command map
            // leaves out commands whose testPermissionSilent fails for the sender.
            return commands.keySet().stream().filter(label -> label.startsWith(words[0].toLowerCase(Locale.ROOT)))
                    .filter(label -> !label.contains(":")).sorted().toList();
        }
        Command command = getCommand(words[0]);
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    // ---- the built-in plugins

    /** A plugin of the server itself: PlaceholderAPI (its registry lives in its API class) and Vault. */
    static final class Builtin extends JavaPlugin {
        private final Runnable enable;

        Builtin(Runnable enable) {
            this.enable = enable;
        }

        @Override
        public void onEnable() {
            enable.run();
        }
    }

    /** Adds and enables the built-in PlaceholderAPI. */
    void placeholderApi() {
        enable(add(new Builtin(() -> {}), new PluginDescriptionFile("PlaceholderAPI", "2.11.6", Builtin.class.getName())));
    }

    /** Vault and its in-memory economy, added and enabled the first time the economy is used. */
    Bank bank() {
        synchronized (services) {
            return makeBank();
        }
    }

    private Bank makeBank() {
        JavaPlugin vault = plugins.get("Vault");
        if (vault instanceof Builtin && vault.isEnabled()) return load(Economy.class) instanceof Bank bank ? bank : null;
        Bank bank = new Bank();
        Builtin builtin = new Builtin(() -> register(Economy.class, bank, plugins.get("Vault"), ServicePriority.Normal));
        enable(add(builtin, new PluginDescriptionFile("Vault", "1.7.3", Builtin.class.getName())));
        return bank;
    }

    /** An in-memory economy with real balances. */
    static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        void set(UUID player, double amount) {
            balances.put(player, amount);
        }

        @Override public boolean isEnabled() { return true; }
        @Override public String getName() { return "Bank"; }
        @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
        @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }
        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (balance < amount) return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
