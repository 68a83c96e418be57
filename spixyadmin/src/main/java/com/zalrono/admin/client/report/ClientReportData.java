/*
 * Keeps the latest server report offer in static volatile fields: onOffer stores it and starts a
 * countdown, hasOffer and remainSec derive the time left from the moment it arrived, and consume
 * or reset retire it.
 */
package com.zalrono.admin.client.report;

import com.zalrono.admin.platform.net.packet.S2CReportOffer;

public final class ClientReportData {
    private ClientReportData() {
    }

    private static volatile long offerId;
    private static volatile String killerName = "";
    private static volatile int expireSec;
    private static volatile long receivedAtMs;
    /**
     * Starts true so that no offer counts as live before the first onOffer call.
     */
    private static volatile boolean consumed = true;

    public static void onOffer(S2CReportOffer offer) {
        if (offer == null) {
            return;
        }
        offerId = offer.offerId();
        killerName = offer.killerName() == null ? "" : offer.killerName();
        // A negative expiry is clamped to zero, which makes remainSec return 0 and hasOffer return
        // false.
        expireSec = Math.max(0, offer.expireSec());
        receivedAtMs = System.currentTimeMillis();
        consumed = false;
    }

    public static boolean hasOffer() {
        return !consumed && remainSec() > 0;
    }

    public static long offerId() {
        return offerId;
    }

    public static String killerName() {
        return killerName;
    }

    public static int remainSec() {
        if (consumed || expireSec <= 0) {
            return 0;
        }
        // Elapsed time is truncated to whole seconds: with expireSec 30 and 12.9 s elapsed, 12900
        // / 1000 gives 12, so 18 seconds remain.
        long elapsedSec = (System.currentTimeMillis() - receivedAtMs) / 1000L;
        return (int) Math.max(0L, expireSec - elapsedSec);
    }

    public static void consume() {
        consumed = true;
    }

    public static void reset() {
        offerId = 0L;
        killerName = "";
        expireSec = 0;
        receivedAtMs = 0L;
        consumed = true;
    }
}
