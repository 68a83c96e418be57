package com.zalrono.admin.territory.platform.net;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves a player id to a display name: the online player's name first, then
 * the server's profile cache, and a short id when neither knows the player.
 */
public final class Names {
    /**
     * Not instantiable; only the static lookup is used.
     */
    private Names() {}

    /**
     * Returns an empty string for a null id; a player who is online wins over any cached profile
     * name.
     */
    public static String of(MinecraftServer server, UUID id) {
        if (id == null) return "";
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        // Fall back to a short id when the cache has no profile for this player.
        if (server.getProfileCache() != null) {
            return server.getProfileCache().get(id).map(GameProfile::getName).orElse(shortId(id));
        }
        return shortId(id);
    }

    /**
     * Keeps the first eight characters of the UUID's text form, the leading hex group before the
     * first dash.
     */
    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }
}
