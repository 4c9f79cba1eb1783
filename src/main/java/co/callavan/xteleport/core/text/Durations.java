package co.callavan.xteleport.core.text;

import java.time.Duration;

/** Short human texts for lengths of time. */
public final class Durations {

    private Durations() {
    }

    /** Whole days, hours, minutes and seconds, leaving out the ones at zero: {@code 4m 5s}. */
    public static String format(Duration duration) {
        long seconds = Math.max(0, duration.getSeconds());
        StringBuilder text = new StringBuilder();
        long[] sizes = {86_400, 3_600, 60, 1};
        String[] units = {"d", "h", "m", "s"};
        for (int i = 0; i < sizes.length; i++) {
            long amount = seconds / sizes[i];
            seconds %= sizes[i];
            if (amount > 0) {
                text.append(text.isEmpty() ? "" : " ").append(amount).append(units[i]);
            }
        }
        return text.isEmpty() ? "0s" : text.toString();
    }
}
