/*
 * Defines the plugin's whole configuration as one tree of records. XTConfig holds a record for
 * each area: commands, teleports, homes, TPA, warps, spawn, rtp, messages, storage and update
 * checks. Those records reuse the command, limit and world shapes declared in Settings. DEFAULTS
 * builds one complete instance through positional record constructors, and small static helpers
 * fill in the repeated permission names and the keyed maps. SPEC then hands the record class and
 * DEFAULTS to the core ConfigSpec builder, along with header lines and a template for each map
 * value type. The one instance method declared here is errorMessages(), which serves the
 * XenaConfig interface; static fields initialise top to bottom, so DEFAULTS must stay above SPEC.
 */
package co.callavan.xteleport.config;

import co.callavan.xteleport.core.ErrorMessages;
import co.callavan.xteleport.core.UpdateCheckerSettings;
import co.callavan.xteleport.core.XenaConfig;
import co.callavan.xteleport.core.config.Comment;
import co.callavan.xteleport.core.config.ConfigSpec;
import co.callavan.xteleport.core.config.Range;
import co.callavan.xteleport.core.db.StorageSettings;
import co.callavan.xteleport.core.text.Message;
import co.callavan.xteleport.core.text.TextStyle;
import co.callavan.xteleport.core.text.Theme;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * xTeleport's configuration, with its defaults and the comments written into its file.
 */
public record XTConfig(
        @Comment({"The look xTeleport's messages share. The default messages use these as tags, so changing",
                "a colour here restyles them all. Write a style as MiniMessage tags: <gray>,",
                "<#CE41E3>, or <gold><bold>."})
        Theme theme,
        @Comment("What players are told.")
        Messages messages,
        @Comment({
                "Every command has the same settings:",
                "  enabled            false removes the command entirely, so another plugin can have its name",
                "  aliases            other names for it",
                "  permission         needed to use it; blank (\"\") lets anyone",
                "  permission-others  needed to use it on another player's homes",
                "Commands that teleport also have:",
                "  cooldown           seconds before it can be used again; xteleport.cooldown.bypass skips it",
                "  cost               what each teleport costs, through Vault; xteleport.cost.bypass skips it.",
                "                     Taken once the warmup is over, and given back if the teleport fails."})
        Commands commands,
        @Comment("How every teleport behaves.")
        Teleports teleports,
        Homes homes,
        Tpa tpa,
        Warps warps,
        Spawn spawn,
        @Comment("/rtp: a random safe spot.")
        Rtp rtp,
        @Comment({"Where homes and warps are kept. sqlite needs nothing set up. A change here applies on",
                "restart: homes aren't copied across."})
        StorageSettings storage,
        @Comment("Tells you when a new version is out.")
        UpdateCheckerSettings updateChecker
) implements XenaConfig {

    // The accent colour as a MiniMessage hex value, written once and spliced into the opening and
    // closing tags of the prefix and into one theme style, so changing the colour touches a single
    // line. It is a constant initialised from a literal, so it is ready before DEFAULTS reads it.
    private static final String ACCENT = "#CE41E3";

    // Satisfies XenaConfig by returning the error group nested under messages, so code that only
    // sees the XenaConfig type reads the same ErrorMessages instance this record was built with. A
    // config whose messages component is null would throw NullPointerException here.
    @Override
    public ErrorMessages errorMessages() {
        return messages.error();
    }

    /**
     * The commands xTeleport registers, each toggled, aliased and permissioned alike.
     */
    public record Commands(
            @Comment("/sethome [name]: sets a home where you stand. Setting one again moves it.")
            Settings.Command sethome,
            @Comment("/home [name]: with one home, or one called home, the name can be left out.")
            Settings.HomeCommand home,
            @Comment("/delhome <name>")
            Settings.OthersCommand delhome,
            @Comment("/homes [page]: a list to click. Staff with permission-others: /homes <player>.")
            Settings.OthersCommand homes,
            @Comment("/tpa <player>: ask to teleport to someone. The cost is paid by whoever asked.")
            Settings.TeleportCommand tpa,
            @Comment("/tpahere <player>: ask someone to teleport to you.")
            Settings.TeleportCommand tpahere,
            @Comment("/tpaccept [player]: the newest request, or the one from that player.")
            Settings.Command tpaccept,
            Settings.Command tpdeny,
            @Comment("/tpacancel [player]: takes back requests you sent.")
            Settings.Command tpacancel,
            @Comment("/tptoggle: stop or start getting requests.")
            Settings.Command tptoggle,
            Settings.Command setwarp,
            @Comment("/warp [name]: without a name, lists the warps.")
            Settings.TeleportCommand warp,
            Settings.Command delwarp,
            Settings.Command warps,
            Settings.Command setspawn,
            Settings.TeleportCommand spawn,
            @Comment("/rtp [world]")
            Settings.TeleportCommand rtp) {
    }

    /**
     * How every teleport behaves.
     *
     * @param maxFall with check-safe, the most blocks a player may fall on arriving
     */
    public record Teleports(
            @Range(min = 0, max = 60)
            @Comment("Seconds to stand still before teleporting. 0 teleports at once. xteleport.warmup.bypass skips it.")
            int warmup,
            @Comment("Whether taking damage during the warmup cancels it, as moving does.")
            boolean cancelOnDamage,
            @Comment({"Refuse to send players somewhere that is now in lava, inside blocks, over the void,",
                    "high in the air or outside the world border, with a message instead of a death:",
                    "homes, warps, the spawn, and the player a TPA goes to. The spot's chunk is loaded",
                    "in the background to check, never on the server's thread."})
            boolean checkSafe,
            @Range(min = 0, max = 4096)
            @Comment({"With check-safe, the most blocks a player may fall on arriving. Falls of 3 or less",
                    "don't hurt. Water below is safe from any height."})
            int maxFall) {
    }

    /**
     * How homes work.
     *
     * @param defaultLimit what a player may have with no {@code xteleport.homes.*}
     *                     permission
     * @param bedHome      whether a player may go to their bed or respawn anchor with {@code /home} too
     */
    public record Homes(
            @Range(min = 0, max = 10_000)
            @Comment({"How many homes a player may have. A player with xteleport.homes.<n> may have <n>",
                    "instead, and xteleport.homes.unlimited any number; the highest wins."})
            int defaultLimit,
            @Comment({"More limits, by permission. A blank permission means group.<name>, which LuckPerms",
                    "gives every member of that group, so vip: below works for a LuckPerms group called vip."})
            Map<String, Settings.HomeLimit> limits,
            @Comment("The home /sethome sets, and /home goes to, when no name is given.")
            String defaultName,
            @Comment({"Let players go to their bed or respawn anchor with /home <bed-name>. It doesn't count",
                    "towards their limit, and shows first in /homes."})
            boolean bedHome,
            String bedName,
            @Range(min = 1, max = 50)
            @Comment("Homes per page in /homes.")
            int perPage
    ) {
    }

    // TPA timing, with expireAfter bounded by its @Range to 5 through 3600 seconds; DEFAULTS sets
    // 60.
    public record Tpa(
            @Range(min = 5, max = 3600)
            @Comment("Seconds before a request runs out.")
            int expireAfter
    ) {
    }

    // Warp access and listing: DEFAULTS turns perWarpPermission off and sets perPage to 10, the
    // same page size used for homes, while perPage's @Range keeps it between 1 and 50.
    public record Warps(
            @Comment({"Each warp needs xteleport.warp.<name> (operators have them all). /warps only lists",
                    "the ones a player may use."})
            boolean perWarpPermission,
            @Range(min = 1, max = 50)
            @Comment("Warps per page in /warps.")
            int perPage
    ) {
    }

    // Three independent switches for sending players to the location set with /setspawn: on first
    // join, on every join, and on respawn without a bed or anchor. DEFAULTS sets them true, false,
    // true.
    public record Spawn(
            @Comment("Send players who join for the first time to the spawn set with /setspawn.")
            boolean onFirstJoin,
            @Comment("Send every player there each time they join.")
            boolean onEveryJoin,
            @Comment("Send players there when they die without a bed or respawn anchor.")
            boolean onRespawn
    ) {
    }

    /**
     * How {@code /rtp} searches for a spot, and which worlds it may send players to.
     *
     * @param defaultWorld  where {@code /rtp} sends players who don't name a world;
     *                      blank means the world they are in
     * @param attempts      how many spots to try before giving up
     * @param searchCooldown seconds before a player may start another search, whether
     *                      it found a spot or not
     * @param maxSearches   searches allowed at once, server-wide
     * @param onlyGenerated pick spots only in chunks that already exist
     * @param blockedBiomes biomes never picked, as Minecraft names them
     * @param worlds        which worlds {@code /rtp} may send players to, each with its
     *                      own rules; a world that isn't listed can't be picked
     */
    public record Rtp(
            @Comment({"Where /rtp sends players who don't name a world. Blank means the world they're in, if",
                    "/rtp may send them there."})
            String defaultWorld,
            @Range(min = 1, max = 50)
            @Comment("Spots tried before giving up. Each loads one chunk in the background.")
            int attempts,
            @Range(min = 0, max = 86_400)
            @Comment({"Seconds before a player can start another search, whether it found a spot or not,",
                    "so nobody can keep the server busy generating chunks. The cooldown under",
                    "commands.rtp is the longer wait, after arriving. xteleport.cooldown.bypass skips both."})
            int searchCooldown,
            @Range(min = 1, max = 32)
            @Comment({"How many /rtp searches may run at once, server-wide. Anyone over it is told to try",
                    "again in a few seconds, so a crowd typing /rtp can't slow the server."})
            int maxSearches,
            @Comment({"Only pick chunks that already exist, so /rtp never makes the server generate terrain.",
                    "Best for worlds pre-generated with a plugin such as Chunky."})
            boolean onlyGenerated,
            @Comment("Biomes /rtp never picks, as Minecraft names them.")
            List<String> blockedBiomes,
            @Comment({"The worlds /rtp may send players to, by name, and where. A world that isn't listed",
                    "can't be picked. The Nether is searched below its roof, and the End off its main",
                    "island unless allow-main-island is true."})
            Map<String, Settings.RtpWorld> worlds
    ) {
    }

    // Groups the message records by feature, in the order DEFAULTS fills them. The error group
    // uses the core ErrorMessages type, defaults to ErrorMessages.DEFAULTS, and is what
    // errorMessages() returns; the other six groups are declared below.
    public record Messages(
            ErrorMessages error,
            @Comment("Shared by every teleport.")
            TeleportMessages teleport,
            HomeMessages homes,
            TpaMessages tpa,
            WarpMessages warps,
            SpawnMessages spawn,
            RtpMessages rtp
    ) {
    }

    // Shared by every teleport, whether it goes to a home, a warp, the spawn or a player.
    public record TeleportMessages(
            @Comment("<seconds> to stand still.")
            Message warmup,
            @Comment("On the action bar each second of the warmup. Blank for none.")
            Message countdown,
            Message movedCancelled,
            Message damageCancelled,
            @Comment("<time> until it can be used again.")
            Message cooldown,
            @Comment("<cost> is what it costs.")
            Message cantAfford,
            @Comment("After paying. <cost>.")
            Message paid,
            @Comment("The teleport failed after paying. <cost>.")
            Message refunded,
            @Comment("The spot is in lava, inside blocks or over the void now.")
            Message unsafe,
            @Comment("<world> isn't loaded.")
            Message worldMissing,
            @Comment("The server refused the teleport, or the player left.")
            Message failed,
            @Comment("Teleports cost money, but Vault or an economy plugin is missing. The console says which.")
            Message noEconomy,
            @Comment("The database isn't open yet, or couldn't be opened. The console says why.")
            Message unavailable,
            @Comment({"A home, warp, the spawn or /tptoggle couldn't be saved, so nothing changed. The",
                    "console says why."})
            Message notSaved
    ) {
    }

    // Messages for /sethome, /home, /delhome and /homes, including the staff variants whose names
    // end in Others. The @Comment texts name placeholders such as <home>, <limit>, <count> and
    // <player>. The default footer also uses <page>, <pages>, <previous> and <next>, with
    // has_previous and has_next tag pairs around the paging links.
    public record HomeMessages(
            @Comment("<home> is its name.")
            Message set,
            Message moved,
            Message deleted,
            Message teleported,
            Message notFound,
            @Comment("<limit> is how many the player may have.")
            Message limitReached,
            Message badName,
            @Comment("Naming a home after bed-name, while bed-home is on.")
            Message reservedName,
            Message noBed,
            Message noHomes,
            @Comment("/homes, before the list. <count> and <limit>.")
            Message header,
            @Comment({"One line per home. <home>, <world>, <x> <y> <z>, and <command>: the /home command",
                    "for it, to click."})
            Message entry,
            @Comment("Under the list when it has more pages.")
            Message footer,
            @Comment("Staff using another player's homes. <player> is whose.")
            Message headerOthers,
            Message notFoundOthers,
            Message noHomesOthers,
            Message deletedOthers,
            @Comment("<player> has never joined this server.")
            Message neverJoined
    ) {
    }

    // Messages for both sides of a request, twenty in all, in this order: sending, receiving,
    // accepting, denying, cancelling, toggling and arrival. The default received lines put
    // <accept> and <deny> inside click and hover tags, so the request can be answered with a
    // click.
    public record TpaMessages(
            @Comment("To whoever asked. <player> is who was asked, <seconds> how long it lasts.")
            Message sent,
            Message sentHere,
            @Comment({"To whoever was asked. <player> asked; <accept> and <deny> are the commands to",
                    "answer, to click."})
            Message received,
            Message receivedHere,
            @Comment("To whoever asked.")
            Message accepted,
            @Comment("To whoever accepted.")
            Message youAccepted,
            @Comment({"To whoever accepted, when whoever pays is on a cooldown or can't afford it (they're",
                    "told which). The request stays, to accept again later. <player> asked."})
            Message notReady,
            Message denied,
            Message youDenied,
            @Comment("To whoever was asked, when the request is taken back.")
            Message cancelled,
            @Comment("<count> requests taken back.")
            Message youCancelled,
            Message noRequests,
            @Comment("<player> sent no request, or it ran out.")
            Message noRequestFrom,
            Message nothingToCancel,
            Message notYourself,
            Message notTaking,
            @Comment("Asking again while the last request to <player> is still waiting.")
            Message alreadyAsked,
            Message toggledOff,
            Message toggledOn,
            @Comment("After arriving. <player> is who they went to.")
            Message teleported
    ) {
    }

    // Messages for the warp commands, shaped like the home ones but keyed by <warp>. The default
    // entry line shows <command> on hover, where the home entry shows coordinates.
    public record WarpMessages(
            @Comment("<warp> is its name.")
            Message set,
            Message moved,
            Message deleted,
            Message teleported,
            Message notFound,
            Message badName,
            Message noWarps,
            @Comment("/warps, before the list. <count>.")
            Message header,
            @Comment("One line per warp. <warp>, <world>, <x> <y> <z>, and <command> to click.")
            Message entry,
            Message footer
    ) {
    }

    // The replies for /setspawn and /spawn; neither default uses a placeholder.
    public record SpawnMessages(
            Message set,
            Message teleported
    ) {
    }

    // Replies for /rtp, from the searching notice to the busy and already-searching refusals. The
    // teleported message reports <x> <y> <z> and <world>, and worldNotAllowed names the refused
    // <world>.
    public record RtpMessages(
            Message searching,
            @Comment("After arriving. <world>, <x> <y> <z>.")
            Message teleported,
            Message notFound,
            @Comment("Too many searches running at once.")
            Message busy,
            Message alreadySearching,
            @Comment("<world> isn't one /rtp may send the player to.")
            Message worldNotAllowed
    ) {
    }

    // The complete default configuration, built positionally, so each argument list must follow
    // its record's component order. Where neighbouring arguments share a type, a swap still
    // compiles but puts text or settings in the wrong slot; examples are the 14 Message values of
    // TeleportMessages and the Settings.Command slots of Commands. Values keep within each
    // component's @Range, such as warmup 3 within 0 to 60, attempts 10 within 1 to 50 and
    // maxSearches 3 within 1 to 32. maxFall 3 matches the fall height its comment calls harmless.
    // An exception from any constructor here surfaces as ExceptionInInitializerError when XTConfig
    // is first initialised.
    public static final XTConfig DEFAULTS = new XTConfig(
            new Theme("<" + ACCENT + ">»</" + ACCENT + "> ",
                    TextStyle.parse("<gray>"), TextStyle.parse("<" + ACCENT + ">"),
                    TextStyle.parse("<#5EE08A>"), TextStyle.parse("<#FF6B6B>")),
            new Messages(
                    ErrorMessages.DEFAULTS,
                    new TeleportMessages(
                            Message.of("<prefix>Teleporting in <highlight><seconds>s</highlight>. Don't move."),
                            Message.of("Teleporting in <highlight><seconds></highlight>..."),
                            Message.of("<prefix><error>Teleport cancelled: you moved."),
                            Message.of("<prefix><error>Teleport cancelled: you took damage."),
                            Message.of("<prefix><error>You can do that again in <highlight><time></highlight>."),
                            Message.of("<prefix><error>That costs <highlight><cost></highlight>, which you don't have."),
                            Message.of("<prefix>Paid <highlight><cost></highlight>."),
                            Message.of("<prefix>The teleport didn't happen, so you got back <highlight><cost></highlight>."),
                            Message.of("<prefix><error>That spot isn't safe right now (lava, blocks or the void), so you stayed here."),
                            Message.of("<prefix><error>That spot is in <highlight><world></highlight>, which isn't loaded."),
                            Message.of("<prefix><error>The teleport didn't work. Try again."),
                            Message.of("<prefix><error>Teleports cost money here, but the economy isn't working. Tell staff."),
                            Message.of("<prefix><error>Teleports aren't available right now. Try again in a moment."),
                            Message.of("<prefix><error>Couldn't save that, so nothing changed. Try again in a moment."))
                            ,
                    new HomeMessages(
                            Message.of("<prefix><success>Set home</success> <highlight><home></highlight>."),
                            Message.of("<prefix><success>Moved home</success> <highlight><home></highlight> here."),
                            Message.of("<prefix>Deleted home <highlight><home></highlight>."),
                            Message.of("<prefix>Welcome to <highlight><home></highlight>."),
                            Message.of("<prefix><error>You have no home called <highlight><home></highlight>. See <highlight>/homes</highlight>."),
                            Message.of("<prefix><error>You can have <highlight><limit></highlight> homes. Delete one, or set one again to move it."),
                            Message.of("<prefix><error>A home's name is 1 to 32 letters, digits, - or _."),
                            Message.of("<prefix><error><highlight><home></highlight> is your bed's name. Pick another."),
                            Message.of("<prefix><error>You have no bed or respawn anchor to go to."),
                            Message.of("<prefix>You have no homes yet. Set one with <highlight>/sethome</highlight>."),
                            Message.of("<prefix>Your homes (<count>/<limit>):"),
                            Message.of(" <click:run_command:'<command>'><hover:show_text:'<world> <x> <y> <z>'><highlight><home></highlight></hover></click> <dark_gray><world></dark_gray>"),
                            Message.of(" <gray>Page <page> of <pages></gray><has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'><highlight>« Previous</highlight></hover></click></has_previous><has_next> <click:run_command:'<next>'><hover:show_text:'<next>'><highlight>Next »</highlight></hover></click></has_next>"),
                            Message.of("<prefix><highlight><player></highlight>'s homes (<count>):"),
                            Message.of("<prefix><error><highlight><player></highlight> has no home called <highlight><home></highlight>."),
                            Message.of("<prefix><highlight><player></highlight> has no homes."),
                            Message.of("<prefix>Deleted <highlight><player></highlight>'s home <highlight><home></highlight>."),
                            Message.of("<prefix><error><highlight><player></highlight> has never played here."))
                            ,
                    new TpaMessages(
                            Message.of("<prefix>Asked <highlight><player></highlight> if you can teleport to them. It lasts <seconds>s."),
                            Message.of("<prefix>Asked <highlight><player></highlight> to teleport to you. It lasts <seconds>s."),
                            Message.of("<prefix><highlight><player></highlight> wants to teleport to you. <click:run_command:'<accept>'><hover:show_text:'<accept>'><success>[Accept]</success></hover></click> <click:run_command:'<deny>'><hover:show_text:'<deny>'><error>[Deny]</error></hover></click>"),
                            Message.of("<prefix><highlight><player></highlight> wants you to teleport to them. <click:run_command:'<accept>'><hover:show_text:'<accept>'><success>[Accept]</success></hover></click> <click:run_command:'<deny>'><hover:show_text:'<deny>'><error>[Deny]</error></hover></click>"),
                            Message.of("<prefix><highlight><player></highlight> <success>accepted</success> your request."),
                            Message.of("<prefix><success>Accepted</success> <highlight><player></highlight>'s request."),
                            Message.of("<prefix><error><highlight><player></highlight> can't make that teleport yet. The request is still there."),
                            Message.of("<prefix><highlight><player></highlight> <error>denied</error> your request."),
                            Message.of("<prefix>Denied <highlight><player></highlight>'s request."),
                            Message.of("<prefix><highlight><player></highlight> took back their request."),
                            Message.of("<prefix>Took back <highlight><count></highlight> request(s)."),
                            Message.of("<prefix><error>You have no teleport requests."),
                            Message.of("<prefix><error><highlight><player></highlight> hasn't asked you anything, or it ran out."),
                            Message.of("<prefix><error>You have no requests to take back."),
                            Message.of("<prefix><error>You can't ask yourself."),
                            Message.of("<prefix><error><highlight><player></highlight> isn't taking teleport requests."),
                            Message.of("<prefix><error>You already asked <highlight><player></highlight>. Wait for an answer, or take it back with <highlight>/tpacancel</highlight>."),
                            Message.of("<prefix>You won't get teleport requests now. <highlight>/tptoggle</highlight> turns them back on."),
                            Message.of("<prefix>You'll get teleport requests again."),
                            Message.of("<prefix>Teleported to <highlight><player></highlight>."))
                            ,
                    new WarpMessages(
                            Message.of("<prefix><success>Set warp</success> <highlight><warp></highlight>."),
                            Message.of("<prefix><success>Moved warp</success> <highlight><warp></highlight> here."),
                            Message.of("<prefix>Deleted warp <highlight><warp></highlight>."),
                            Message.of("<prefix>Welcome to <highlight><warp></highlight>."),
                            Message.of("<prefix><error>There's no warp called <highlight><warp></highlight>. See <highlight>/warps</highlight>."),
                            Message.of("<prefix><error>A warp's name is 1 to 32 letters, digits, - or _."),
                            Message.of("<prefix>There are no warps yet."),
                            Message.of("<prefix>Warps (<count>):"),
                            Message.of(" <click:run_command:'<command>'><hover:show_text:'<command>'><highlight><warp></highlight></hover></click> <dark_gray><world></dark_gray>"),
                            Message.of(" <gray>Page <page> of <pages></gray><has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'><highlight>« Previous</highlight></hover></click></has_previous><has_next> <click:run_command:'<next>'><hover:show_text:'<next>'><highlight>Next »</highlight></hover></click></has_next>"))
                            ,
                    new SpawnMessages(
                            Message.of("<prefix><success>Set the spawn</success> here."),
                            Message.of("<prefix>Welcome to spawn."))
                            ,
                    new RtpMessages(
                            Message.of("<prefix>Looking for a safe spot..."),
                            Message.of("<prefix>Teleported to <highlight><x> <y> <z></highlight> in <world>."),
                            Message.of("<prefix><error>Couldn't find a safe spot this time. Try again."),
                            Message.of("<prefix><error>Lots of players are looking for a spot. Try again in a few seconds."),
                            Message.of("<prefix><error>Still looking for your spot."),
                            Message.of("<prefix><error>/rtp can't send you to <highlight><world></highlight>.")))
            ,
            new Commands(
                    command("sethome"),
                    new Settings.HomeCommand(true, List.of(), "xteleport.command.home",
                            "xteleport.homes.others", 0, 0),
                    new Settings.OthersCommand(true, List.of(), "xteleport.command.delhome",
                            "xteleport.homes.others"),
                    new Settings.OthersCommand(true, List.of(), "xteleport.command.homes",
                            "xteleport.homes.others"),
                    teleport("tpa", List.of()),
                    teleport("tpahere", List.of()),
                    new Settings.Command(true, List.of("tpyes"), "xteleport.command.tpaccept"),
                    new Settings.Command(true, List.of("tpno"), "xteleport.command.tpdeny"),
                    command("tpacancel"),
                    command("tptoggle"),
                    command("setwarp"),
                    teleport("warp", List.of()),
                    command("delwarp"),
                    command("warps"),
                    command("setspawn"),
                    teleport("spawn", List.of()),
                    new Settings.TeleportCommand(true, List.of("wild"), "xteleport.command.rtp", 300, 0)),
            new Teleports(3, true, true, 3),
            new Homes(3, limits(), "home", true, "bed", 10),
            new Tpa(60),
            new Warps(false, 10),
            new Spawn(true, false, true),
            new Rtp("", 10, 30, 3, false,
                    List.of("ocean", "deep_ocean", "warm_ocean", "lukewarm_ocean",
                            "deep_lukewarm_ocean", "cold_ocean", "deep_cold_ocean",
                            "frozen_ocean", "deep_frozen_ocean"),
                    rtpWorlds()),
            StorageSettings.defaults("xteleport_"),
            UpdateCheckerSettings.DEFAULTS);

    // Builds a plain command that starts enabled, has no aliases and carries the permission
    // xteleport.command.<base>, so command("setwarp") gives xteleport.command.setwarp. It fills
    // every Settings.Command slot in DEFAULTS except tpaccept and tpdeny, which are built directly
    // to carry the tpyes and tpno aliases.
    private static Settings.Command command(String base) {
        // The concatenation adds no checks: whatever base holds goes into the permission
        // unchanged.
        return new Settings.Command(true, List.of(), "xteleport.command." + base);
    }

    // Builds an enabled teleport command with the same permission naming as command(), and with
    // cooldown and cost both set to 0. The tpa, tpahere, warp and spawn slots use it, each with an
    // empty alias list. The rtp slot is built directly because it needs the wild alias and a
    // 300-second cooldown. The home slot is built directly because it is a HomeCommand carrying
    // permission-others.
    private static Settings.TeleportCommand teleport(String base, List<String> aliases) {
        // The two zeros sit at the bottom of their @Range bounds, 0 to 86 400 for cooldown and at
        // least 0 for cost.
        return new Settings.TeleportCommand(true, aliases, "xteleport.command." + base, 0, 0);
    }

    // Supplies the default entries of homes.limits. An entry with a blank permission falls under
    // the group.<name> rule described on that field, so the map key matters and not only the
    // HomeLimit value.
    private static Map<String, Settings.HomeLimit> limits() {
        // LinkedHashMap keeps entries in insertion order and can be changed after it is returned,
        // unlike a Map.of result.
        Map<String, Settings.HomeLimit> limits = new LinkedHashMap<>();
        // The single default entry is vip with a blank permission, which by the group rule stands
        // for group.vip. It grants 5 homes, above the defaultLimit of 3 set in DEFAULTS and within
        // HomeLimit's range of 0 to 10 000.
        limits.put("vip", new Settings.HomeLimit("", 5));
        return limits;
    }

    // Supplies the worlds /rtp may use by default, keyed by world name; by the worlds comment, a
    // world missing from this map can't be picked. Each entry passes RtpWorld's compact
    // constructor, which throws when minRadius exceeds maxRadius, so an edit here that breaks that
    // rule stops XTConfig from initialising.
    private static Map<String, Settings.RtpWorld> rtpWorlds() {
        // An ordered map as in limits(), so anything iterating it sees the overworld, then the
        // Nether, then the End.
        Map<String, Settings.RtpWorld> worlds = new LinkedHashMap<>();
        // The overworld is centred on its spawn point, so by their comment centerX and centerZ are
        // not used and stay at 0. Spots lie between 300 and 5000 blocks out, and allowMainIsland
        // is false, a setting its comment limits to the End.
        worlds.put("world", new Settings.RtpWorld(true, "", true, 0, 0, 300, 5000, false));
        // The Nether is also centred on spawn, with a tighter band of 100 to 1000 blocks; the
        // worlds comment says the Nether is searched below its roof.
        worlds.put("world_nether", new Settings.RtpWorld(true, "", true, 0, 0, 100, 1000, false));
        // The End has centerOnSpawn false, so distances are measured from 0, 0, with spots between
        // 1100 and 4000 blocks and allowMainIsland false. Because 1100 stays below 4000, the
        // radius check passes.
        worlds.put("world_the_end", new Settings.RtpWorld(true, "", false, 0, 0, 1100, 4000, false));
        return worlds;
    }

    // Pairs XTConfig's record shape with DEFAULTS for the core config code, together with the
    // header lines. Each template gives a full sample instance for a record type that appears only
    // as a map value, HomeLimit and RtpWorld. The RtpWorld sample repeats the overworld defaults
    // and, like any RtpWorld, must pass the radius check. SPEC reads DEFAULTS during static
    // initialisation, so it is declared after it; placed above, it would receive null.
    public static final ConfigSpec<XTConfig> SPEC = ConfigSpec.builder(XTConfig.class, DEFAULTS)
            .header("xTeleport: every teleport your server needs.",
                    "Docs: https://plugins.example/xteleport/configuration/",
                    "",
                    "Apply changes with /xteleport reload (or /xtp reload). Everything applies except",
                    "storage, even turning commands on or off. A bad value falls back to its default with",
                    "a warning in the console; xTeleport never stops over config. All text is MiniMessage:",
                    "https://plugins.example/start/formatting/")
            .template(Settings.HomeLimit.class, new Settings.HomeLimit("", 0))
            .template(Settings.RtpWorld.class,
                    new Settings.RtpWorld(true, "", true, 0, 0, 300, 5_000, false))
            .build();
}
