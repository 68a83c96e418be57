package com.zalrono.admin.client;

import com.zalrono.admin.platform.net.packet.S2CKitsAvail;

import java.util.List;

/**
 * Client-side store for the {@code /kit} tab. The server replies with a
 * {@link S2CKitsAvail} packet and stamps the local reception time so
 * the GUI can render a live countdown by subtracting "now" from the
 * stored remaining cooldown.
 */
public final class ClientKitData {

    private ClientKitData() {}

    /**
     * The kit list is replaced whole and never changed in place, so readers get a stable snapshot.
     */
    private static volatile List<S2CKitsAvail.KitAvailDto> kits = List.of();
    /** System.currentTimeMillis() when the last payload was received. */
    private static volatile long receivedAt;
    /** Bumped every update so screens can detect retransmits / new countdowns. */
    public static volatile long generation;

    public static void set(List<S2CKitsAvail.KitAvailDto> dtos) {
        kits = dtos == null ? List.of() : List.copyOf(dtos);
        receivedAt = System.currentTimeMillis();
        generation++;
    }

    public static List<S2CKitsAvail.KitAvailDto> get() { return kits; }

    /** Subtracts elapsed-since-receipt from the original remaining ms. */
    public static long remainingMs(S2CKitsAvail.KitAvailDto k) {
        if (k == null) return 0;
        long elapsed = System.currentTimeMillis() - receivedAt;
        // The result never drops below zero. For example, 5000 ms remaining with 1200 ms elapsed
        // shows 3800; after 6000 ms it shows 0.
        return Math.max(0, k.cooldownRemainingMs() - elapsed);
    }

    /**
     * receivedAt is left unchanged; the list is empty afterwards, so no countdown reads it.
     */
    public static void reset() {
        kits = List.of();
        generation++;
    }
}
