/*
 * Performance-tab request: an Op with two integer arguments whose meaning depends on the op and is
 * left to PerformanceService.act. The fields travel as enum then two VarInts. decode reads them in
 * that order because Java evaluates constructor arguments left to right.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PerformanceService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Performance tab műveletei; csak v9-et támogató kliens kérését dolgozzuk fel
 * (lásd {@link com.zalrono.admin.platform.panel.PerformanceService}).
 */
public record C2SPerformance(Op op, int first, int second) {

    public enum Op {
        SPEED,
        MIN_AGE,
        PROTECT,
        CANCEL,
        PREVIEW_ITEMS,
        DISTANCES,
        RESET_DISTANCES
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        buf.writeVarInt(first);
        buf.writeVarInt(second);
    }

    public static C2SPerformance decode(FriendlyByteBuf buf) {
        return new C2SPerformance(buf.readEnum(Op.class), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(C2SPerformance msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Requests from a sender without v9 support are dropped before reaching the service,
            // with no reply.
            if (sp == null || !ClientProto.supportsV9(sp)) return;
            PerformanceService.act(sp, msg);
        });
    }
}
