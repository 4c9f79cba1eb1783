/*
 * Loads XTConfig through its SPEC from a temporary folder and compares the result with
 * XTConfig.DEFAULTS or hand-built records. load writes the given text to config.yml first. logger
 * returns a fresh logger whose only handler copies each message into warnings, so a test can
 * assert exactly which warnings a load produced. The cases cover the first load writing a
 * commented default file, partial edits, invalid values falling back per field or per record, and
 * a file that isn't YAML at all.
 */
package co.callavan.xteleport.core.config;

import co.callavan.xteleport.config.Settings;
import co.callavan.xteleport.config.XTConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigSpecTest {

    @TempDir
    Path folder;

    /**
     * Shared by every logger one test hands out; JUnit creates a new instance per test, so it
     * starts empty each time.
     */
    private final List<String> warnings = new ArrayList<>();

    private XTConfig load(String text) throws Exception {
        Path file = folder.resolve("config.yml");
        Files.writeString(file, text);
        return XTConfig.SPEC.load(file, logger());
    }

    private Logger logger() {
        Logger logger = Logger.getAnonymousLogger();
        // Without this, records would also reach the parent handlers and be printed as well as
        // collected.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Test
    void firstLoadWritesCommentedDefaultsThatReadBack() throws Exception {
        // Neither the plugin folder nor the file exists yet, so the first load must create both
        // and still return the defaults.
        Path file = folder.resolve("plugin/config.yml");
        assertEquals(XTConfig.DEFAULTS, XTConfig.SPEC.load(file, logger()));
        String text = Files.readString(file);
        assertTrue(text.startsWith("# xTeleport: every teleport your server needs.\n"), text);
        assertTrue(text.contains("\n  # Seconds before a request runs out.\n  expire-after: 60\n"), text);
        assertTrue(text.contains("center-on-spawn: true") && text.contains("\nupdate-checker:\n"), text);
        assertTrue(text.contains("aliases: []"), text);
        // Reading the written file back must give the same defaults with no warnings, so the file
        // round-trips.
        assertEquals(XTConfig.DEFAULTS, XTConfig.SPEC.load(file, logger()));
        assertEquals(List.of(), warnings);
    }

    @Test
    void editsApplyAndNewEntriesTakeTheTemplate() throws Exception {
        XTConfig config = load("""
                teleports:
                  warmup: 0
                homes:
                  limits:
                    mvp: {homes: 8}
                """);
        // Only warmup was given, so the other three fields keep their defaults.
        assertEquals(new XTConfig.Teleports(0, true, true, 3), config.teleports());
        // A new limits entry that sets only homes takes its blank permission from the entry
        // template.
        assertEquals(Map.of("mvp", new Settings.HomeLimit("", 8)), config.homes().limits());
        assertEquals(XTConfig.DEFAULTS.rtp(), config.rtp());
        assertEquals(List.of(), warnings);
    }

    @Test
    void badValuesFallBackWithAWarningNamingTheirPath() throws Exception {
        XTConfig config = load("""
                theme:
                  highlight: <gradient:red:blue>
                teleports:
                  warmup: soon
                  max-fall: 10
                tpa:
                  expire-after: 1
                rtp:
                  worlds:
                    world:
                      min-radius: 9000
                      center-x: 50
                """);
        XTConfig defaults = XTConfig.DEFAULTS;
        assertEquals(defaults.theme(), config.theme());
        // warmup: soon falls back to 3, while the valid max-fall: 10 in the same section is kept,
        // so the fallback works per field.
        assertEquals(new XTConfig.Teleports(3, true, true, 10), config.teleports());
        // expire-after: 1 is refused, so tpa comes back equal to the defaults.
        assertEquals(defaults.tpa(), config.tpa());
        // The record its constructor refused falls back whole, center-x included.
        assertEquals(Map.of("world", defaults.rtp().worlds().get("world")), config.rtp().worlds());
        // Four warnings are expected, one each for highlight, warmup, expire-after and the rtp
        // world, and each names its path and ends the same way.
        assertEquals(4, warnings.size(), warnings.toString());
        for (String path : List.of("theme.highlight: ", "teleports.warmup: soon", "tpa.expire-after: 1 ",
                "rtp.worlds.world: min-radius is above max-radius")) {
            assertTrue(warnings.stream().anyMatch(w -> w.startsWith("config.yml: " + path)
                    && w.endsWith(", so the default is used.")), path + " in " + warnings);
        }
    }

    @Test
    void aFileThatIsNotYamlGivesTheDefaults() throws Exception {
        // The unbalanced brackets make the text unparseable, so the whole config falls back with a
        // single warning.
        assertEquals(XTConfig.DEFAULTS, load("teleports: [warmup: 0\n  : }"));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).startsWith("config.yml: isn't valid YAML"), warnings.get(0));
    }
}
