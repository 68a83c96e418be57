package com.zalrono.admin.territory.platform.net;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Very small fixed-window limiter for simple client requests. */
public final class RequestBudget {
    private RequestBudget() {}

    /** Per player: {window start in nanos, requests counted in the window}. */
    private static final Map<UUID, long[]> windows = new HashMap<>();

    /**
     * Fixed one-second window with 20 requests allowed: the 21st call within the same second
     * returns false, and the count restarts once a full second has passed since the window began.
     * The map is a plain HashMap, so calls must come from one thread.
     */
    public static boolean allow(ServerPlayer player) {
        long now = System.nanoTime();
        long[] window = windows.computeIfAbsent(player.getUUID(), id -> new long[]{now, 0});
        if (now - window[0] >= 1_000_000_000L) {
            window[0] = now;
            window[1] = 0;
        }
        window[1]++;
        return window[1] <= 20;
    }

    /**
     * Drops a player's window; without it entries stay for every player ever seen.
     */
    public static void forget(UUID player) { windows.remove(player); }
    public static void reset() { windows.clear(); }
}
