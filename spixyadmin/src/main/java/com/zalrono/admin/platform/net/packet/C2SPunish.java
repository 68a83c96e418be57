/*
 * Punishment request naming an op, a target UUID, a duration in milliseconds and a reason text.
 * encode and decode use the same field order and the same 200-character reason limit, and handle
 * passes the fields to PanelService.punish.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Büntetés-művelet. */
public record C2SPunish(Op op, UUID target, long durationMs, String reason) {

    public enum Op { MUTE, UNMUTE, KICK, BAN, UNBAN }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        buf.writeUUID(target);
        // The duration goes out as a fixed 8-byte long rather than a VarLong, so both sides must
        // use writeLong and readLong.
        buf.writeLong(durationMs);
        buf.writeUtf(reason, 200);
    }

    public static C2SPunish decode(FriendlyByteBuf buf) {
        return new C2SPunish(buf.readEnum(Op.class), buf.readUUID(), buf.readLong(), buf.readUtf(200));
    }

    public static void handle(C2SPunish msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) PanelService.punish(sp, msg.op(), msg.target(), msg.durationMs(), msg.reason());
        });
    }
}
