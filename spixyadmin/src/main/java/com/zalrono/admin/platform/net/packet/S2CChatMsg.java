/*
 * Delivers one chat message from server to client, carrying the channel, an optional group id, the
 * sender, the text and a timestamp. The handler hands the decoded record to ChatModel.onMessage
 * via ClientDispatch with Dist.CLIENT.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.chat.ChatModel;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** One chat message to deliver; {@code groupId} may be null. */
public record S2CChatMsg(Channel channel, UUID groupId, UUID senderId, String senderName, String text, long at) {
    public enum Channel { GLOBAL, LOCAL, GROUP }

    public void encode(FriendlyByteBuf b) {
        b.writeEnum(channel);
        // A presence flag precedes groupId, so a null id costs one byte and decode knows whether a
        // UUID follows.
        b.writeBoolean(groupId != null);
        if (groupId != null) b.writeUUID(groupId);
        // Sender name and text are limited to 32 and 256 characters, matching decode. The
        // timestamp is written as a VarLong.
        b.writeUUID(senderId); b.writeUtf(senderName, 32); b.writeUtf(text, 256); b.writeVarLong(at);
    }

    public static S2CChatMsg decode(FriendlyByteBuf b) {
        Channel channel = b.readEnum(Channel.class); UUID group = b.readBoolean() ? b.readUUID() : null;
        return new S2CChatMsg(channel, group, b.readUUID(), b.readUtf(32), b.readUtf(256), b.readVarLong());
    }

    public static void handle(S2CChatMsg m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChatModel.onMessage(m)));
    }
}
