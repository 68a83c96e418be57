package com.zalrono.admin.platform.net;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tiny cache of which protocol level each live connection reported. Used by the server push helpers to decide
 * whether an S2C is safe to send to a given client.
 *
 * <p>Players without a recorded level (or with a level below 2) are treated as level 0. Use
 * {@link #supports(ServerPlayer)} and the {@code supportsVn} variants to gate {@code CHANNEL.send} calls.
 */
public final class ClientProto {
    private ClientProto() {}

    /** Current server-side protocol level. */
    public static final int PROTOCOL = 13;

    /**
     * Keyed by player UUID and written from packet handlers while send helpers read it, so a
     * concurrent map is used. Entries stay until forget or clear runs, so a reconnecting player
     * keeps the old level until the next mark.
     */
    private static final ConcurrentHashMap<UUID, Integer> LEVELS = new ConcurrentHashMap<>();

    /** Remember the reported version; levels below 2 are not stored. */
    public static void mark(ServerPlayer player, int version) {
        // A reported version of 0 or 1 leaves any earlier entry untouched rather than lowering it,
        // so a later lower report cannot downgrade an already stored level.
        if (version >= 2) LEVELS.put(player.getUUID(), version);
    }

    /** Forget a player. */
    public static void forget(UUID uuid) {
        LEVELS.remove(uuid);
    }

    /** Drop everything. */
    public static void clear() {
        LEVELS.clear();
    }

    /** True if the player's client speaks at least protocol v2. */
    public static boolean supports(ServerPlayer player) {
        // A null player is answered false before level is called, because level dereferences the
        // player for its UUID.
        return player != null && level(player) >= 2;
    }

    /** True if the player's client speaks at least protocol v3. */
    public static boolean supportsV3(ServerPlayer player) {
        return player != null && level(player) >= 3;
    }

    /** True if the player's client speaks at least protocol v4. */
    public static boolean supportsV4(ServerPlayer player) {
        return player != null && level(player) >= 4;
    }

    /** True if the player's client speaks at least protocol v5. */
    public static boolean supportsV5(ServerPlayer player) {
        return player != null && level(player) >= 5;
    }

    /** True if the player's client speaks at least protocol v7. */
    public static boolean supportsV7(ServerPlayer player) {
        return player != null && level(player) >= 7;
    }

    /** True if the player's client speaks at least protocol v8. */
    public static boolean supportsV8(ServerPlayer player) {
        return player != null && level(player) >= 8;
    }

    /** True if the player's client speaks at least protocol v10. */
    public static boolean supportsV10(ServerPlayer player) {
        return player != null && level(player) >= 10;
    }

    /** True if the player's client speaks at least protocol v11. */
    public static boolean supportsV11(ServerPlayer player) {
        return player != null && level(player) >= 11;
    }

    /** True if the player's client speaks at least protocol v12. */
    public static boolean supportsV12(ServerPlayer player) {
        return player != null && level(player) >= 12;
    }

    /**
     * Level 13 equals PROTOCOL, so this is the check for a client on the current server level.
     */
    public static boolean supportsV13(ServerPlayer player) {
        return player != null && level(player) >= 13;
    }

    private static int level(ServerPlayer player) {
        Integer v = LEVELS.get(player.getUUID());
        // Absent entries read as 0, which fails every gate from v2 upward; unmarked players
        // therefore receive no gated packets.
        return v == null ? 0 : v;
    }

    /** True if the player's client speaks at least protocol v9. */
    public static boolean supportsV9(ServerPlayer player) {
        // Placed out of numeric order but follows the same rule: null or unmarked players give
        // false.
        return player != null && level(player) >= 9;
    }
}
