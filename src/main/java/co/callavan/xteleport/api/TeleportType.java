package co.callavan.xteleport.api;

/** What kind of teleport this is, for a plugin to tell them apart. */
public enum TeleportType {

    /** Back to a home. */
    HOME,

    /** To a server warp. */
    WARP,

    /** To whatever spawn applies, first join, a world's, or the server's. */
    SPAWN,

    /** A request asking to go to someone else. */
    TPA,

    /** A request asking someone to come. */
    TPAHERE,

    /** Into the wild through /rtp. */
    RTP,

    /** Anything else, teleporting through the API */
    PLUGIN
}
