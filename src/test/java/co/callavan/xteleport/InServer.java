package co.callavan.xteleport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs xTeleport in the stand-in server, loaded as the host example loads it, on a fresh folder. */
abstract class InServer {

    /** No update check, and no warmup unless a test asks for one. */
    static final String QUIET = "update-checker: {enabled: false}\nteleports: {warmup: 0}\n";

    @TempDir
    Path folder;
    StandInServer server;

    /** Starts the server with this config.yml (nothing written when null). */
    void start(String config) throws IOException {
        Path plugin = folder.resolve("plugins/xTeleport");
        Files.createDirectories(plugin);
        Files.createDirectories(folder.resolve("plugins/bStats"));
        Files.writeString(folder.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        if (config != null) {
            Files.writeString(plugin.resolve("config.yml"), config);
        }
        server = StandInServer.start(folder, new PrintStream(OutputStream.nullOutputStream()));
        server.load(getClass().getClassLoader());
        server.enable();
    }

    void restart() throws IOException {
        server.stop();
        server = StandInServer.start(folder, new PrintStream(OutputStream.nullOutputStream()));
        server.load(getClass().getClassLoader());
        server.enable();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    XTeleport plugin() {
        return (XTeleport) Bukkit.getPluginManager().getPlugin("xTeleport");
    }

    void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    /** Asserts the player (or console) was shown a line containing each text, and forgets what they saw. */
    void saw(String who, String... texts) {
        List<String> seen = who.equals("console") ? server.console() : server.player(who);
        for (String text : texts) {
            assertTrue(seen.stream().anyMatch(line -> line.contains(text)), who + " didn't see \"" + text + "\" in " + seen);
        }
        seen.clear();
    }
}
