package example;

import co.callavan.xteleport.api.RtpSettings;
import co.callavan.xteleport.api.TeleportOptions;
import co.callavan.xteleport.api.XTeleportApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import stubs.server.StandInServer;

/**
 * The part another plugin plays: with xTeleport running in the stand-in server, it gets the API
 * and calls each of its methods on a player and a world, printing every answer.
 */
public final class ApiExample {

    private ApiExample() {
    }

    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("xteleport-api");
        // bStats honours its own config; its server can't be reached from here.
        Files.createDirectories(folder.resolve("plugins/bStats"));
        Files.writeString(folder.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        StandInServer server = StandInServer.start(folder);
        try {
            // xTeleport is on this program's class path, as a depend: [xTeleport] plugin sees it.
            server.load(ApiExample.class.getClassLoader());
            server.enable();
            server.run("join alice");
            Player alice = Bukkit.getPlayerExact("alice");
            UUID id = alice.getUniqueId();
            World world = Bukkit.getWorld("world");
            XTeleportApi api = XTeleportApi.get();

            print("setHome base", api.setHome(id, "base", new Location(world, 100.5, 65, 100.5)).get(5, TimeUnit.SECONDS));
            print("cachedHomes", api.cachedHomes(id));
            print("homes", api.homes(id).get(5, TimeUnit.SECONDS));
            print("homeLimit", api.homeLimit(alice));
            print("setWarp shop", api.setWarp("shop", new Location(world, -50.5, 65, 20.5)).get(5, TimeUnit.SECONDS));
            print("warps", api.warps());
            print("warp shop", api.warp("shop"));
            print("spawn", api.spawn());
            print("teleport to shop", api.teleport(alice, api.warp("shop").orElseThrow().location(),
                    TeleportOptions.defaults().warmup(0).cooldown("example", 30)).get(5, TimeUnit.SECONDS));
            print("cooldown example", api.cooldown(id, "example"));
            print("findSafeLocation", api.findSafeLocation(world, new RtpSettings(0, 0, 100, 500, 10, false))
                    .get(10, TimeUnit.SECONDS));
            print("deleteWarp shop", api.deleteWarp("shop").get(5, TimeUnit.SECONDS));
            print("deleteHome base", api.deleteHome(id, "base").get(5, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    private static void print(String call, Object answer) {
        System.out.println("[api] " + call + " -> " + answer);
    }
}
