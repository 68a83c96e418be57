package com.zalrono.admin.client;

import com.zalrono.admin.platform.net.packet.S2CPlayerState;
import com.zalrono.admin.platform.net.packet.S2CPlayerStats;

/**
 * Player-tier client state, fed by {@code S2CPlayerState}. The packet is a full snapshot, so
 * the client needs no delta logic: panel availability, feature gates and the pending-request
 * count are all read straight from it.
 */
public final class ClientPlayerData {

    private ClientPlayerData() {}

    /**
     * The state is null until the first S2CPlayerState arrives and again after reset(); readers
     * must handle null.
     */
    private static volatile S2CPlayerState state;
    /** When the state arrived: countdown fields tick against this. */
    private static volatile long stateAtMs;

    /** Bumped on any update, screens compare-and-rebuild. */
    public static volatile long revision;

    public static void onState(S2CPlayerState s) {
        state = s;
        stateAtMs = System.currentTimeMillis();
        revision++;
    }

    public static S2CPlayerState state() {
        return state;
    }

    public static long stateAtMs() {
        return stateAtMs;
    }

    /** Server-anchored countdown: seconds left now, adjusted for time since the snapshot. */
    public static int remainNow(int remainAtPush) {
        if (remainAtPush <= 0) return 0;
        // Whole seconds are used, truncated. For example, a value of 30 pushed 2.7 s ago gives 30
        // - 2 = 28.
        long elapsed = (System.currentTimeMillis() - stateAtMs) / 1000L;
        return (int) Math.max(0, remainAtPush - elapsed);
    }

    /** Latest player stats snapshot (S2CPlayerStats). */
    public static volatile S2CPlayerStats stats;

    public static void onStats(S2CPlayerStats s) {
        stats = s;
        revision++;
    }

    /** The panel door: licensed server, v3 player surface, and the panel feature bit (1) granted. */
    public static boolean available() {
        // The volatile field is read once into a local, so the null check and the has() call use
        // the same snapshot.
        S2CPlayerState s = state;
        return ClientAdminData.serverLicensed()
                && ClientAdminData.serverV3() && s != null && s.has(S2CPlayerState.F_PANEL);
    }

    /** Chat overlay active = panel available + chat bit (32) granted + not disabled in settings. */
    public static boolean chatActive() {
        S2CPlayerState s = state;
        return available() && s != null && s.has(S2CPlayerState.F_CHAT)
                && !ClientPrefs.useVanillaChat();
    }

    /** Tab overlay active = licensed v4 server + tab bit (256) granted + not disabled in settings. */
    public static boolean tabActive() {
        S2CPlayerState s = state;
        // Unlike chat, the tab overlay does not depend on available(), so it can be active even
        // without the v3 panel bit.
        return ClientAdminData.serverLicensed()
                && ClientAdminData.serverV4() && s != null && s.has(S2CPlayerState.F_TAB)
                && !ClientPrefs.useVanillaTab();
    }

    /** Pending inbound requests: friend requests, tpa requests and group invites. */
    public static int pendingCount() {
        S2CPlayerState s = state;
        if (s == null) return 0;
        return s.friendReqsIn().size() + s.tpaIn().size() + s.groupInvites().size();
    }

    /** World-leave: drop the snapshot so a reconnect never paints stale state. */
    public static void reset() {
        state = null;
        stateAtMs = 0L;
        stats = null;
        revision++;
    }
}
