/*
 * Optimization panel request made of an Op, a report UUID and a row index, sent as enum, UUID and
 * VarInt in that order. handle ignores it when there is no sender or when ClientProto.supportsV10
 * says the client lacks that protocol. Otherwise OptimizationService.act receives the whole
 * record.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.OptimizationService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** v10 optimization panel; csak v10-et támogató kliens kérését dolgozzuk fel. */
public record C2SOptimization(Op op, UUID report, int row) {
    public static final UUID NONE = new UUID(0L, 0L);

    public enum Op {
        STATE,
        SCAN,
        STOP_SCAN,
        PROFILE,
        STOP_PROFILE,
        TELEPORT,
        RETURN
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        buf.writeUUID(report);
        buf.writeVarInt(row);
    }

    public static C2SOptimization decode(FriendlyByteBuf buf) {
        return new C2SOptimization(buf.readEnum(Op.class), buf.readUUID(), buf.readVarInt());
    }

    public static void handle(C2SOptimization msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Both checks return before acting, so a request from an older client is dropped
            // silently with no reply.
            if (sp == null || !ClientProto.supportsV10(sp)) return;
            OptimizationService.act(sp, msg);
        });
    }
}
