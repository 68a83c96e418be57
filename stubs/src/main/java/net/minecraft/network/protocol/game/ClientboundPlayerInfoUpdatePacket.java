// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** Puts players (back) on the receiver's tab list. */
public class ClientboundPlayerInfoUpdatePacket implements Packet {
    private final List<GameProfile> profiles;

    private ClientboundPlayerInfoUpdatePacket(List<GameProfile> profiles) {
        this.profiles = profiles;
    }

    /** The packet a client gets for players that appear: their profiles. */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        // The real packet also carries actions and per-entry data, not just profiles.
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(ServerPlayer::getGameProfile).toList());
    }

    public List<GameProfile> profiles() {
        return profiles;
    }
}
