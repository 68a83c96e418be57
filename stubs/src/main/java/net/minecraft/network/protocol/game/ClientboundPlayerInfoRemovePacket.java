// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** Takes players off the receiver's tab list. */
public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet {
}
