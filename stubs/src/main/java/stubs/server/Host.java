// Part of the plain stand-in for a Paper server (stubs/): the host example, driving the server from console lines.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@code java -jar xteleport-stubs-1.0.0-host.jar [folder]}: starts the stand-in server on the folder
 * (default {@code run}), loads and enables the plugin jars in its plugins/, then runs the lines of
 * standard input one at a time, each after the last one's work has settled, and stops at their end.
 */
public final class Host {

    private Host() {}

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "run");
        // bStats honours its own config; its server can't be reached from here.
        Path bStats = folder.resolve("plugins/bStats/config.yml");
        if (!Files.exists(bStats)) {
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: false\n");
        }
        StandInServer server = StandInServer.start(folder);
        try {
            server.loadPlugins();
            server.enable();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                try {
                    server.run(line);
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                    System.out.println(StandInServer.USAGE);
                }
            }
        } finally {
            server.stop();
        }
    }
}
