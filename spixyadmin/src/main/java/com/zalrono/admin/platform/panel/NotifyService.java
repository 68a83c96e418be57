/*
 * Keeps the 40 most recent staff notifications, newest first, each with a rising sequence id and
 * timestamp. push stores a note under the class lock and then sends it to every online op or staff
 * member. throttled adds a per-key cooldown in front of push, and list and send give a full copy
 * of the buffer for connect snapshots.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.S2CNotifications;
import com.zalrono.admin.platform.net.packet.S2CNotify;
import com.zalrono.admin.platform.store.AdminStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Staff notifications kept in a bounded newest-first buffer. */
public final class NotifyService {
    private NotifyService(){}

    public static final int CAP = 40;

    /**
     * Guarded by the class monitor; addFirst plus removeLast keeps it newest-first and at most CAP
     * long.
     */
    private static final Deque<S2CNotifications.Note> NOTES = new ArrayDeque<>();
    /**
     * Maps a throttle key to the wall-clock ms of its last allowed emission.
     */
    private static final Map<String, Long> LAST = new HashMap<>();
    /**
     * Incremented before use, so after reset the first note gets id 1.
     */
    private static long seq;

    public static synchronized void reset() {
        NOTES.clear(); LAST.clear(); seq = 0;
    }

    /** Full current buffer for v2 connect snapshots. */
    public static synchronized List<S2CNotifications.Note> list() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<>(NOTES);
    }

    /** Append one event and fan it out to connected staff. */
    public static void push(MinecraftServer server, String type, String a, String b) {
        final S2CNotifications.Note note;
        synchronized (NotifyService.class) {
            // Fields are cut to 32 and 64 characters, and null becomes an empty string.
            note = new S2CNotifications.Note(++seq, System.currentTimeMillis(),
                    trunc(type, 32), trunc(a, 64), trunc(b, 64));
            NOTES.addFirst(note);
            while (NOTES.size() > CAP) NOTES.removeLast();
        }
        // With no server the note is still buffered, just not delivered live.
        if (server == null) return;
        for (ServerPlayer p : staff(server)) {
            Net.sendV2(p, new S2CNotify(note));
        }
    }

    /** Emit no more than one key-scoped notification per cooldown. */
    public static void throttled(MinecraftServer server, String key, long cooldownMs,
                                 String type, String a, String b) {
        long now = System.currentTimeMillis();
        synchronized (NotifyService.class) {
            Long prev = LAST.get(key);
            // Check and record happen under one lock, so of concurrent calls with the same key
            // only one passes; e.g. prev 1000, now 200000, cooldown 300000 is skipped.
            if (prev != null && now - prev < cooldownMs) return;
            LAST.put(key, now);
        }
        push(server, type, a, b);
    }

    /** Send a v2-only connect snapshot of the full buffer. */
    public static void send(ServerPlayer player) {
        Net.sendV2(player, new S2CNotifications(list()));
    }

    private static List<ServerPlayer> staff(MinecraftServer server) {
        AdminStore store = AdminStore.get(server);
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Ops always qualify even when the store does not list them as staff.
            if (PanelService.isOp(p) || store.isStaff(p.getUUID())) out.add(p);
        }
        return out;
    }

    private static String trunc(String s, int n) {
        if (s == null) return "";
        return s.length() <= n ? s : s.substring(0, n);
    }
}
