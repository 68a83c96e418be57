// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message: in the chat, or above the hotbar when overlay is set. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet {
}
