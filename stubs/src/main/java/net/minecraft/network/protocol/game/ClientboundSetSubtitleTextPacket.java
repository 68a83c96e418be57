// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows the line under the title. */
public record ClientboundSetSubtitleTextPacket(Component text) implements Packet {
}
