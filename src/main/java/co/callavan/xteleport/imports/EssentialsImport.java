package co.callavan.xteleport.imports;

import co.callavan.xteleport.api.Home;
import co.callavan.xteleport.api.Warp;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads an Essentials folder's {@code userdata/}, {@code warps/} and {@code spawn.yml}.
 * Nothing here touches Bukkit beyond naming a world.
 *
 * <p>A bad file or entry doesn't stop the import: names are cleaned to what we
 * accept, and entries that can't be placed or clash with an earlier name are
 * skipped with a line in the report.
 */
public final class EssentialsImport {

    /** Problems are bounded, so a broken tree can't generate thousands of lines. */
    private static final int MAX_PROBLEMS_KEPT = 20;

    /**
     * players counts only players who had at least one home kept; problems holds at most
     * MAX_PROBLEMS_KEPT lines.
     */
    public record Found(List<Home> homes, List<Warp> warps, Warp spawn, int players, List<String> problems) {}

    private EssentialsImport() {}

    /**
     * @param worldName resolves a saved world UUID to a name; null means the
     *                  world isn't loaded, and that row doesn't get imported.
     */
    public static Found read(Path essentialsFolder, Function<UUID, String> worldName) {
        List<Home> homes = new ArrayList<>();
        List<Warp> warps = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        int players = 0;

        for (Path file : ymlFiles(essentialsFolder.resolve("userdata"), problems)) {
            String fileName = file.getFileName().toString();
            UUID uuid;
            try {
                // Cuts the 4-character ".yml"; files not named by a UUID are skipped without a
                // report line.
                uuid = UUID.fromString(fileName.substring(0, fileName.length() - 4));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            YamlConfiguration yaml = load(file, problems);
            // An unreadable file has already been reported by load; a file with no homes section
            // is skipped silently.
            ConfigurationSection names = yaml == null ? null : yaml.getConfigurationSection("homes");
            if (names == null) {
                continue;
            }
            int before = homes.size();
            // Names are compared case-insensitively within one player, so "Base" and "base" clash
            // and the first key kept wins.
            Set<String> kept = new HashSet<>();
            for (String raw : names.getKeys(false)) {
                Warp place = place(names.getConfigurationSection(raw), worldName);
                // Different raw names can clean to the same name, e.g. "a b" and "a.b" both become
                // "a_b"; the second is then skipped as a clash.
                String name = cleanName(raw);
                if (place == null || name == null) {
                    problem(problems, "Skipped home \"" + raw + "\" in " + fileName + ": "
                            + (name == null ? "its name" : "its world") + ".");
                    continue;
                }
                if (!kept.add(name.toLowerCase(Locale.ROOT))) {
                    problem(problems, "Skipped home \"" + raw + "\" in " + fileName + ": as " + name
                            + ", its name is another of the player's homes'.");
                    continue;
                }
                homes.add(new Home(uuid, name, place.world(), place.x(), place.y(), place.z(), place.yaw(), place.pitch()));
            }
            // A player counts only when this file added at least one home.
            if (homes.size() > before) {
                players++;
            }
        }

        // Warp names must be unique across all files; since files are sorted, the first by file
        // name wins.
        Set<String> namedWarps = new HashSet<>();
        for (Path file : ymlFiles(essentialsFolder.resolve("warps"), problems)) {
            YamlConfiguration yaml = load(file, problems);
            if (yaml == null) {
                continue;
            }
            String fileName = file.getFileName().toString();
            // The saved `name`, or the file's name when there is none.
            String name = cleanName(yaml.getString("name", fileName.substring(0, fileName.length() - 4)));
            Warp place = place(yaml, worldName);
            if (place == null || name == null) {
                problem(problems, "Skipped warp " + fileName + ": "
                        + (name == null ? "its name" : "its world") + ".");
                continue;
            }
            if (!namedWarps.add(name.toLowerCase(Locale.ROOT))) {
                problem(problems, "Skipped warp " + fileName + ": as " + name
                        + ", its name is another warp's.");
                continue;
            }
            warps.add(new Warp(name, place.world(), place.x(), place.y(), place.z(), place.yaw(), place.pitch()));
        }

        Warp spawn = null;
        Path spawnFile = essentialsFolder.resolve("spawn.yml");
        if (Files.isRegularFile(spawnFile)) {
            YamlConfiguration yaml = load(spawnFile, problems);
            // A missing or unreadable spawn, or one in an unloaded world, leaves spawn null
            // without a report line.
            spawn = place(yaml == null ? null : yaml.getConfigurationSection("spawns.default"), worldName);
        }
        return new Found(List.copyOf(homes), List.copyOf(warps), spawn, players, List.copyOf(problems));
    }

    private static void problem(List<String> problems, String what) {
        // Once the cap is reached, later problems are dropped silently.
        if (problems.size() < MAX_PROBLEMS_KEPT) {
            problems.add(what);
        }
    }

    private static List<Path> ymlFiles(Path folder, List<String> problems) {
        if (!Files.isDirectory(folder)) {
            // A missing folder just means there is nothing to import, and it is not reported.
            return List.of();
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.yml")) {
            stream.forEach(files::add);
        } catch (IOException e) {
            problem(problems, "Couldn't list " + folder + ": " + e.getMessage());
        }
        // Sorting by path keeps the order, and so which duplicate wins, the same from run to run.
        files.sort(null);
        return files;
    }

    /**
     * Loads one file; a file that can't be read is one line in the report and
     * doesn't take the whole import with it.
     */
    private static YamlConfiguration load(Path file, List<String> problems) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file.toFile());
            return yaml;
        } catch (IOException | InvalidConfigurationException e) {
            problem(problems, "Couldn't read " + file.getFileName() + ": "
                    + e.getMessage().lines().findFirst().orElse(""));
            return null;
        }
    }

    /** A point as one of Essentials' locations says it: null when it isn't one, or its world isn't loaded. */
    static Warp place(ConfigurationSection point, Function<UUID, String> worldName) {
        // All three coordinates are required; a missing yaw or pitch reads as 0.
        if (point == null || !point.contains("x") || !point.contains("y") || !point.contains("z")) {
            return null;
        }
        // Prefer the saved world name; otherwise resolve `world` as a UUID, or take it as a name.
        String world = point.getString("world-name");
        if (world == null || world.isBlank()) {
            // A missing world reads as "", which fails the UUID parse and ends up blank, so the
            // row is rejected below.
            String id = point.getString("world", "");
            try {
                // A UUID of a world that isn't loaded resolves to null and is rejected below.
                world = worldName.apply(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
                world = id;
            }
        }
        if (world == null || world.isBlank()) {
            return null;
        }
        // Callers supply the real name; only the position is used from this.
        return new Warp("", world, point.getDouble("x"), point.getDouble("y"), point.getDouble("z"),
                (float) point.getDouble("yaw"), (float) point.getDouble("pitch"));
    }

    /**
     * The name with anything but letters, digits, {@code _} and {@code -} turned
     * into {@code _}, cut to 32 characters; null when nothing usable is left.
     */
    static String cleanName(String raw) {
        if (raw == null) {
            return null;
        }
        // For example, " Spawn Point! " becomes "Spawn_Point_" and "café" becomes "caf_"; the cut
        // to 32 happens after replacing.
        String cleaned = raw.strip().replaceAll("[^A-Za-z0-9_-]", "_");
        if (cleaned.length() > 32) {
            cleaned = cleaned.substring(0, 32);
        }
        // A name left with only underscores, e.g. "!!!" turned into "___", counts as unusable.
        return cleaned.isEmpty() || cleaned.chars().allMatch(c -> c == '_') ? null : cleaned;
    }
}
