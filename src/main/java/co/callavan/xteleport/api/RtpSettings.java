package co.callavan.xteleport.api;

/**
 * Where a random-teleport search may land.
 *
 * @param centerX       the center of the allowed area
 * @param centerZ       "
 * @param minRadius     keep at least this far from the center
 * @param maxRadius     ..and at most this far
 * @param attempts      how many candidates to try before giving up
 * @param onlyGenerated only land in already-explored chunks, so the
 *                      search never generates new terrain
 */
public record RtpSettings(int centerX, int centerZ, int minRadius, int maxRadius, int attempts, boolean onlyGenerated) {

    public RtpSettings {
        // Every instance holds 0 <= minRadius <= maxRadius and 1 to 50 attempts. minRadius equal
        // to maxRadius passes, and so does a zero radius for both.
        if (minRadius < 0 || maxRadius < minRadius || attempts < 1 || attempts > 50)
            throw new IllegalArgumentException("Radii must be 0 <= min <= max, and attempts from 1 to 50");
    }
}
