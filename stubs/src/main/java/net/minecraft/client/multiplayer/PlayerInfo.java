// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** What the client knows of one player on the server list: profile, skin and ping. */
public class PlayerInfo {
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));

    private final GameProfile profile;
    private volatile int latency;

    public PlayerInfo(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** Ping in milliseconds; negative while unknown. */
    public int getLatency() {
        return latency;
    }

    public PlayerSkin getSkin() {
        // Always the default skin here; Minecraft gives each player's own.
        return DEFAULT_SKIN;
    }
}
