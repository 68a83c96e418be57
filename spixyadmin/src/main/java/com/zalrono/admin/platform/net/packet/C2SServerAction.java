/*
 * Server-panel request made of an op, one string argument of up to 256 characters and one long
 * value; ServerOps.act decides what they mean for each op. The fields travel as enum, string and
 * VarLong, and handle forwards them with the sender once the work is queued.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.ServerOps;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Szerver-panel műveletek. */
public record C2SServerAction(Op op, String arg, long value) {

    public enum Op { CLEAR_ITEMS, CLEAR_MOBS, DIFFICULTY, GAMERULE,
        RESTART, RESTART_CANCEL, COMMAND, AUTOCLEAN }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        // The limit 256 must match decode's readUtf(256); a longer argument fails to encode.
        buf.writeUtf(arg, 256);
        buf.writeVarLong(value);
    }

    public static C2SServerAction decode(FriendlyByteBuf buf) {
        return new C2SServerAction(buf.readEnum(Op.class), buf.readUtf(256), buf.readVarLong());
    }

    public static void handle(C2SServerAction msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) ServerOps.act(sp, msg.op(), msg.arg(), msg.value());
        });
    }
}
