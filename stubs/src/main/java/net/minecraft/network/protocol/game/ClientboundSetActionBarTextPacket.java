// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows the text above the hotbar. */
public record ClientboundSetActionBarTextPacket(Component text) implements Packet {
}
