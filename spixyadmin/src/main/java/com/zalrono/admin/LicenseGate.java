package com.zalrono.admin;

/**
 * The server licence state: licensed or not, with the reason and the expiry time.
 * Written by the licence code from a worker thread, read from the server thread.
 * Every reader name below is the same check: licensed and not past the expiry.
 */
public final class LicenseGate {
    private LicenseGate() {}

    private static volatile boolean licensed = false;
    private static volatile String reason = "unlicensed";
    /** Epoch seconds; 0 = no expiry. */
    private static volatile long expiresAt = 0;

    /**
     * Passes 0, which means the licence never expires.
     */
    public static void set(boolean ok, String why) {
        set(ok, why, 0);
    }

    public static void set(boolean ok, String why, long expEpochSec) {
        // licensed is written last, so a reader that sees the new flag also sees the new expiry
        // and reason.
        expiresAt = expEpochSec;
        // A null reason is stored as "".
        reason = why == null ? "" : why;
        licensed = ok;
    }

    public static String reason() {
        return reason;
    }

    public static boolean isLicensed() {
        // Seconds on both sides: with expiresAt 1000, the check passes until the clock reaches
        // 1000 s and fails from then on.
        return licensed && (expiresAt == 0 || System.currentTimeMillis() / 1000 < expiresAt);
    }

    public static boolean isValid() {
        return isLicensed();
    }

    public static boolean valid() {
        return isLicensed();
    }

    public static boolean active() {
        return isLicensed();
    }

    public static boolean data() {
        return isLicensed();
    }
}
