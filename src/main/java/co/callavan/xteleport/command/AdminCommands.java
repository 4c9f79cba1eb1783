/*
 * Builds the two admin subcommands, import and rtpcheck, as command specs bound to one shared
 * instance. Import reads the EssentialsX folder off the main thread and then reports back to the
 * sender. It writes nothing unless the second argument is confirm. A confirmed import goes through
 * the store, reloads the server data, and has every online player's homes read again. If the
 * import fails, the warps and spawn held in memory are put back. Rtpcheck takes a single search
 * slot, runs its searches one after another by chaining each onto the completion of the last, and
 * gives the slot back once at the end.
 */
package co.callavan.xteleport.command;

import co.callavan.xteleport.XTeleport;
import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.core.command.CommandFailure;
import co.callavan.xteleport.core.command.CommandSpec;
import co.callavan.xteleport.core.command.Completions;
import co.callavan.xteleport.core.command.Invocation;
import co.callavan.xteleport.core.text.Message;
import co.callavan.xteleport.core.text.Placeholders;
import co.callavan.xteleport.imports.EssentialsImport;
import co.callavan.xteleport.rtp.Search;
import co.callavan.xteleport.storage.Store;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * The management subcommands: importing from EssentialsX, and a check
 * on the wild teleport.
 */
public final class AdminCommands {

    /**
     * Each tag in these messages, such as folder or homes, is filled by a Placeholders.text of the
     * same name where the message is sent.
     */
    private static final Message NO_DATA = Message
            .of("<prefix><error>No EssentialsX data found in <highlight><folder></highlight>.");
    private static final Message FOUND = Message.of(
            "<prefix>EssentialsX has <highlight><homes></highlight> homes of <highlight><players></highlight> players, <highlight><warps></highlight> warps and <spawn>.");
    private static final Message DRY_RUN = Message.of(
            "<prefix>Nothing was changed. Homes and warps you already have with the same name, and a spawn already set, are kept. To import, run <highlight>/xteleport import essentials confirm</highlight>.");
    private static final Message IMPORTED = Message.of(
            "<prefix><success>Imported</success> <highlight><homes></highlight> homes, <highlight><warps></highlight> warps<spawn>. Skipped <highlight><skipped></highlight> already here.");
    private static final Message PROBLEM = Message.of("<prefix><error><problem>");
    private static final Message FAILED = Message
            .of("<prefix><error>The import failed, and nothing was changed: <reason>");
    private static final Message UNKNOWN = Message.of(
            "<prefix><error>Only EssentialsX can be imported in this version: <highlight>/xteleport import essentials</highlight>.");
    private static final Message NOT_RTP_WORLD = Message.of(
            "<prefix><error>/rtp can't send anyone to <highlight><world></highlight>. Add it under rtp.worlds.");
    private static final Message BUSY = Message
            .of("<prefix><error>The most /rtp searches are already running. Try again in a moment.");
    private static final Message SPOT = Message.of(
            "<prefix><success>Found a safe spot</success> in <found> of <runs> searches in <world>, after <tries> tries each on average, in <ms> ms each. The last was <highlight><x> <y> <z></highlight>.");
    private static final Message NO_SPOT = Message.of(
            "<prefix><error>No safe spot in <world> in <runs> searches of <tries> tries.</error> Check its radii and blocked biomes.");

    private final XTeleport plugin;

    /**
     * Only specs builds an instance, and the handlers reach it through method references.
     */
    private AdminCommands(XTeleport plugin) {
        this.plugin = plugin;
    }

    /** The admin tree, all of it behind the admin permission. */
    public static List<CommandSpec> specs(XTeleport plugin) {
        // One instance serves both subcommands, so both use the same plugin.
        final AdminCommands admin = new AdminCommands(plugin);

        return List.of(
                CommandSpec.named("import")
                        .permission(plugin.adminPermission())
                        .usage("/xteleport import essentials [confirm]")
                        .completes((sender, args) -> switch (args.length) {
                            // Completion goes by position: essentials first, confirm second,
                            // nothing after that.
                            case 1 -> Completions.matching(args[0], List.of("essentials"));
                            case 2 -> Completions.matching(args[1], List.of("confirm"));
                            default -> List.of();
                        })
                        .executes(admin::importFrom),

                CommandSpec.named("rtpcheck")
                        .permission(plugin.adminPermission())
                        .usage("/xteleport rtpcheck <world> [searches]")
                        .completes((sender, args) -> args.length == 1
                                ? Completions.matching(args[0], Bukkit.getWorlds().stream()
                                        .map(world -> world.getName()).toList())
                                : List.of())
                        .executes(admin::rtpCheck));
    }

    // Command handlers

    private void importFrom(Invocation in) {
        final CommandSender sender = in.sender();
        final String kind = in.arg(0);

        // Without a source there is nothing to read, so the usage is thrown back.
        if (kind == null)
            throw in.usage();

        // Because this tests the start with Locale.ROOT, both essentials and essentialsx pass in
        // any case, and no locale-specific lowercasing gets in the way.
        if (!kind.toLowerCase(Locale.ROOT).startsWith("essentials"))
            throw new CommandFailure(UNKNOWN);

        Replies.requireReady(plugin);

        // equalsIgnoreCase on the literal is false for a missing argument, so anything other than
        // confirm makes this a dry run.
        final boolean confirmed = "confirm".equalsIgnoreCase(in.arg(1));
        // The EssentialsX folder is looked for next to this plugin's own data folder, under the
        // same parent, named Essentials.
        final Path folder = plugin.getDataFolder().toPath()
                .getParent().resolve("Essentials");

        plugin.tasks().async(() -> {
            // Turns each world reference in the data into the name of a loaded world, or null when
            // no such world is loaded.
            final EssentialsImport.Found found = EssentialsImport.read(folder, id -> {
                final World world = Bukkit.getWorld(id);
                return world == null ? null : world.getName();
            });

            // The report, and any writing it starts, is handed back through the sender task rather
            // than run on the reading thread.
            plugin.tasks().sender(sender, () -> report(sender, folder, found, confirmed));
        });
    }

    private void report(CommandSender sender, Path folder, EssentialsImport.Found found, boolean confirmed) {
        // Problems are listed first, even when the read found nothing usable.
        found.problems().forEach(problem -> PROBLEM.send(sender, Placeholders.text("problem", problem)));

        // Only when there are no homes, no warps and no spawn is the folder treated as empty.
        if (found.homes().isEmpty() && found.warps().isEmpty() && found.spawn() == null) {
            // Shows the folder relative to the plugins directory, for example the parent's name
            // followed by /Essentials.
            NO_DATA.send(sender, Placeholders.text("folder",
                    plugin.getDataFolder().getParentFile().getName() + "/" + folder.getFileName()));
            return;
        }

        FOUND.send(sender,
                Placeholders.text("homes", found.homes().size()),
                Placeholders.text("players", found.players()),
                Placeholders.text("warps", found.warps().size()),
                Placeholders.text("spawn", found.spawn() == null ? "no spawn" : "a spawn"));

        // A dry run stops after the counts, so nothing is written.
        if (!confirmed) {
            DRY_RUN.send(sender);
            return;
        }

        // Kept to put the warps and spawn back if the import fails.
        final Store.ServerData before = new Store.ServerData(plugin.places().warps(), plugin.places().storedSpawn());

        // The steps run in order: write everything, read the server data back, load it into memory
        // and refresh homes. Only then is the outcome reported on the sender's side.
        plugin.store().importAll(found.homes(), found.warps(), found.spawn())
                .thenCompose(result -> plugin.store().loadServer().thenApply(server -> {
                    plugin.places().load(server);

                    // The homes are fetched lazily, so whoever is online has
                    // to get theirs read again or the import never shows.
                    plugin.homes().forgetAll();
                    // The returned homes are ignored here, because the call is made only to have
                    // them fetched again.
                    Bukkit.getOnlinePlayers().forEach(who -> plugin.homes().of(who.getUniqueId()));

                    return result;
                }))
                .whenComplete((result, failure) -> plugin.tasks().sender(sender, () -> {
                    if (failure != null) {
                        // Only the in-memory warps and spawn go back to the snapshot, so they
                        // match what was there before.
                        plugin.places().load(before);

                        // A failure in a chained stage usually arrives wrapped, so its cause holds
                        // the useful message. String.valueOf prints null rather than throwing when
                        // there is none.
                        final Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
                        FAILED.send(sender, Placeholders.text("reason", String.valueOf(cause.getMessage())));
                        return;
                    }

                    plugin.getLogger().info("Imported " + result.homes() + " homes and "
                            + result.warps() + " warps from EssentialsX.");

                    IMPORTED.send(sender,
                            Placeholders.text("homes", result.homes()),
                            Placeholders.text("warps", result.warps()),
                            Placeholders.text("spawn", result.spawn() ? " and the spawn" : ""),
                            Placeholders.text("skipped", result.skipped()));
                }));
    }

    /**
     * Runs the search in real conditions, several times over, and reports
     * how it went, how often, how hard and how fast.
     *
     * @param in the arguments, a world and optionally how many searches
     */
    private void rtpCheck(Invocation in) {
        final CommandSender sender = in.sender();
        final String name = in.arg(0);

        if (name == null)
            throw in.usage();

        // With no second argument one search runs. Otherwise the number is read within 1 to 20.
        final int count = in.arg(1) == null ? 1 : in.integer(1, 1, 20);
        final World world = Bukkit.getWorld(name);
        // Settings stay null both for an unknown world and for a world that rtp().rules does not
        // cover, and both get the same reply.
        final Settings.RtpWorld settings = world == null ? null : plugin.rtp().rules(world);

        if (settings == null)
            throw new CommandFailure(NOT_RTP_WORLD, Placeholders.text("world", name));

        // The check takes a search slot like any other, so it must not pass
        // the server's limit either.
        if (plugin.rtp().begin(null) != Search.Start.STARTED)
            throw new CommandFailure(BUSY);

        // The start time is taken once, so the time reported covers every search, including the
        // gaps between them.
        check(sender, world, settings, count, new Tally(System.nanoTime()));
    }

    /**
     * Counts carried from one search to the next. Each search starts only after the last has
     * completed, so only one callback updates them at a time.
     */
    private static final class Tally {

        final long start;
        int runs;
        int found;
        /**
         * Summed only over searches that found a spot, so the average divides by found, not by
         * runs.
         */
        int tries;
        /**
         * The spot from the most recent successful search, reported as the last.
         */
        Location last;

        Tally(long start) {
            this.start = start;
        }
    }

    /** Runs the next search of the check after the last has reported. */
    private void check(CommandSender sender, World world, Settings.RtpWorld settings, int count, Tally tally) {
        CompletableFuture<Search.Found> next;
        try {
            // find can throw before it returns a future.
            next = plugin.rtp().find(world, settings);
        } catch (RuntimeException failure) {
            // A search that fails to start is reported like one that failed,
            // so the slot taken is still given back.
            next = CompletableFuture.failedFuture(failure);
        }

        next.whenComplete((spot, failure) -> {
            // Every completed search counts as a run, whether or not it found a spot.
            tally.runs++;

            if (spot != null) {
                tally.found++;
                tally.tries += spot.tries();
                tally.last = spot.location();
            }

            // The check stops at the first failure, once count searches have run, or if the plugin
            // is disabled. The slot taken in rtpCheck is given back exactly here.
            if (failure != null || tally.runs >= count || !plugin.isEnabled()) {
                plugin.rtp().end(null);

                // Average wall time per search. For example, 3 runs over 1,500,000,000 ns give 500
                // ms. Runs is at least 1 by now, so the division is safe.
                final long ms = (System.nanoTime() - tally.start) / 1_000_000L / tally.runs;

                plugin.tasks().sender(sender, () -> {
                    if (failure != null) {
                        plugin.getLogger().log(Level.SEVERE, "The RTP search failed", failure);
                        plugin.config().messages().error().failed().send(sender);

                    } else if (tally.found == 0) {
                        // Here tries is the configured attempts per search, since no search
                        // recorded any.
                        NO_SPOT.send(sender,
                                Placeholders.text("world", world.getName()),
                                Placeholders.text("runs", tally.runs),
                                Placeholders.text("tries", plugin.rtp().settings().attempts()));

                    } else {
                        // The average has one decimal place. For example, 7 tries over 2 found
                        // searches print as 3.5.
                        SPOT.send(sender,
                                Replies.where(world.getName(), tally.last.getX(), tally.last.getY(),
                                        tally.last.getZ()),
                                Placeholders.text("found", tally.found),
                                Placeholders.text("runs", tally.runs),
                                Placeholders.text("tries", String.format(Locale.ROOT, "%.1f",
                                        (double) tally.tries / tally.found)),
                                Placeholders.text("ms", ms));
                    }
                });
                return;
            }

            // The next search is started from this callback, so searches never overlap and all of
            // them share one slot.
            check(sender, world, settings, count, tally);
        });
    }
}
