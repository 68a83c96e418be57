package com.zalrono.admin.core.adventure;

/**
 * A number of seconds split into days, hours, minutes and seconds, plus the helpers that format
 * adventure times.
 */
public record AdventureTime(long days, long hours, long minutes, long seconds) {

    /** Negative amounts count as zero. For example, 90_061 gives 1 d, 1 h, 1 min, 1 s. */
    public static AdventureTime ofSeconds(long totalSeconds) {
        // Clamping first keeps every field non-negative, because Java's / and % keep the sign of a
        // negative dividend.
        long total = Math.max(0, totalSeconds);
        // Each field keeps only its own unit's remainder, so hours stay 0-23 and minutes and
        // seconds 0-59, while days have no upper bound.
        return new AdventureTime(total / 86_400, total / 3_600 % 24, total / 60 % 60, total % 60);
    }

    /**
     * Russian plural form used as the translation key suffix: "one" for 1, 21, 31, … (but not 11),
     * "few" for 2-4, 22-24, … (but not 12-14), "many" for everything else, 0 included.
     */
    public static String plural(long n) {
        long value = Math.abs(n);
        long last = value % 10;
        long lastTwo = value % 100;
        if (last == 1 && lastTwo != 11) return "one";
        if (last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14)) return "few";
        return "many";
    }

    /**
     * Clock text of a play time: "m:ss" under an hour, "h:mm:ss" from an hour on; negative
     * amounts count as zero. For example, 600 gives "10:00" and 3_725 gives "1:02:05".
     */
    public static String clock(int seconds) {
        int total = Math.max(0, seconds);
        int hours = total / 3_600;
        int minutes = total / 60 % 60;
        int rest = total % 60;
        // Locale.ROOT keeps ASCII digits under any default locale. Minutes are not padded under an
        // hour, so 65 gives "1:05".
        return hours > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(java.util.Locale.ROOT, "%d:%02d", minutes, rest);
    }
}
