package co.callavan.xteleport.api;

/** Where a request through the API got to. */
public enum TeleportResult {

    /** Went through. */
    TELEPORTED,

    /** Cancelled by another plugin (a region, a protection, an anti-combat). */
    CANCELLED,

    /** Refused by another plugin before even the warmup. */
    BLOCKED,

    /** Still on cooldown. Read how long with {@link XTeleportApi#cooldown}. */
    ON_COOLDOWN,

    /** Could not be paid for. */
    CANT_AFFORD,

    /** No safe place to stand there. */
    UNSAFE,

    /** Something else went wrong. */
    FAILED
}
