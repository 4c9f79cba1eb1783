package co.callavan.xteleport.config;

import co.callavan.xteleport.core.command.Toggle;
import co.callavan.xteleport.core.config.Comment;
import co.callavan.xteleport.core.config.Range;

import java.util.List;

/**
 * The nested records xTeleport's configuration is made of, so {@link XTConfig}
 * reads as a list of parts rather than a wall of definitions. Every command can be
 * toggled, aliased and permissioned the same way.
 */
public final class Settings {

    /**
     * Holds only the nested types; nothing creates an instance.
     */
    private Settings() {
    }

    /**
     * Switched on and off like every command here, renamed, and given a permission.
     */
    public record Command(boolean enabled, List<String> aliases, String permission) implements Toggle {
    }

    /**
     * A command staff can use on another player's data.
     */
    public record OthersCommand(boolean enabled, List<String> aliases, String permission,
                                String permissionOthers) implements Toggle {
    }

    /**
     * A command with a cooldown and a cost.
     */
    public interface Travel extends Toggle {
        /**
         * Seconds to wait between uses; 0 means no wait. The records that implement this limit it
         * to 0 through 86,400 seconds, one day.
         */
        int cooldown();

        /**
         * What each use costs, never below 0 where the records declare it. Per the config's own
         * text, it is taken after the warmup and given back if the teleport fails.
         */
        double cost();
    }

    /**
     * A command that sends its sender somewhere, and may be limited doing so.
     */
    public record TeleportCommand(boolean enabled, List<String> aliases, String permission,
                                  @Range(min = 0, max = 86_400) int cooldown,
                                  @Range(min = 0) double cost) implements Travel {
    }

    /**
     * The {@code /home} command: a teleport command staff may also use on another
     * player's homes, with {@link #permissionOthers()}.
     */
    public record HomeCommand(boolean enabled, List<String> aliases, String permission,
                              String permissionOthers,
                              @Range(min = 0, max = 86_400) int cooldown,
                              @Range(min = 0) double cost) implements Travel {
    }

    /**
     * A higher home limit held by a permission (or a LuckPerms group).
     *
     * @param permission blank means {@code group.<name>}, which LuckPerms grants to
     *                   every member of that group
     */
    public record HomeLimit(String permission, @Range(min = 0, max = 10_000) int homes) {
    }

    /**
     * xTeleport's own rules for one world: whether {@code /rtp} may use it at all,
     * and the band of blocks out around a centre to search for a spot in.
     *
     * @param enabled         whether {@code /rtp} may send players here
     * @param permission      needed to {@code /rtp} here; blank lets anyone
     * @param centerOnSpawn   measure from the world's spawn rather than
     *                        {@code center-x}/{@code center-z}
     * @param centerX         where to measure from, when {@code center-on-spawn} is off
     * @param centerZ         where to measure from, when {@code center-on-spawn} is off
     * @param minRadius       the nearest a spot may be to the centre, in blocks
     * @param maxRadius       the farthest a spot may be from the centre, in blocks; the
     *                        world border also limits it
     * @param allowMainIsland the End only: whether a spot may be on the main island,
     *                        where the dragon is
     */
    public record RtpWorld(
            @Comment("false keeps /rtp out of this world.")
            boolean enabled,
            @Comment("Needed to /rtp into this world. Blank lets anyone.")
            String permission,
            @Comment("Measure from the world's spawn point, or from center-x and center-z.")
            boolean centerOnSpawn,
            int centerX,
            int centerZ,
            @Range(min = 0, max = 30_000_000)
            @Comment("The nearest and farthest a spot may be from the centre, in blocks. The world border also limits it.")
            int minRadius,
            @Range(min = 1, max = 30_000_000)
            int maxRadius,
            @Comment("The End only: allow spots on the main island, where the dragon is.")
            boolean allowMainIsland) {

        public RtpWorld {
            if (minRadius > maxRadius) {
                // This runs for every construction, including the defaults and templates in
                // XTConfig, so their radii must also keep min at or below max.
                throw new IllegalArgumentException("min-radius is above max-radius");
            }
        }
    }
}
