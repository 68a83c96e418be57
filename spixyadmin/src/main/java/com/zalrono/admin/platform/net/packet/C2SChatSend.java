/*
 * Sends a chat line on the local or a group channel, with an optional group id, to ChatService for
 * the sending player.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.player.ChatService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SChatSend(Channel channel, UUID groupId, String text) {
    public enum Channel { LOCAL, GROUP }
    public void encode(FriendlyByteBuf b) {
        // A boolean marks whether groupId follows, so a null group costs one byte and decodes back
        // to null.
        b.writeEnum(channel); b.writeBoolean(groupId != null); if (groupId != null) b.writeUUID(groupId); b.writeUtf(text, 256);
    }
    public static C2SChatSend decode(FriendlyByteBuf b) {
        Channel ch = b.readEnum(Channel.class);
        // Reads must mirror encode order: channel, flag and optional UUID, then text of up to 256
        // characters.
        UUID g = b.readBoolean() ? b.readUUID() : null;
        return new C2SChatSend(ch, g, b.readUtf(256));
    }
    public static void handle(C2SChatSend msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) ChatService.handleSend(p, msg.channel(), msg.groupId(), msg.text()); });
    }
}
