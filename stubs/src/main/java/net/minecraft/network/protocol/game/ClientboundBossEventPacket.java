// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

/** Shows a boss bar (name set) or takes it away (name null). */
public record ClientboundBossEventPacket(UUID id, Component name) implements Packet {
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), event.getName());
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, null);
    }
}
