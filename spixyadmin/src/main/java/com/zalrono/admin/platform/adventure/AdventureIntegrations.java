package com.zalrono.admin.platform.adventure;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Optional integrations with other mods. All reflective —
 *  absence degrades to "not a clan member", never a crash. */
public final class AdventureIntegrations {
    private AdventureIntegrations() {}

    private static Method clanOf;
    private static boolean checked;

    /** Whether the clans mod is installed with a compatible API; looked up once. */
    public static boolean clansAvailable() {
        // The lookup happens only once, including when it fails, so a missing mod costs one
        // Class.forName call per server run. The flags are not synchronized.
        if (!checked) {
            checked = true;
            try {
                clanOf = Class.forName("com.zalrono.clans.api.ClansApi")
                        .getMethod("clanOf", MinecraftServer.class, UUID.class);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return clanOf != null;
    }

    /** Whether the clans API reports a clan for the player; false when the mod is absent. */
    public static boolean clanMember(ServerPlayer player) {
        if (!clansAvailable()) return false;
        try {
            // Any non-null clan object means membership. An exception thrown inside the clans mod
            // would arrive as InvocationTargetException and be mapped to false.
            return clanOf.invoke(null, player.server, player.getUUID()) != null;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
