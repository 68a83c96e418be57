/*
 * Transfers fifteen fixed-order fields from server to client: settings, run flags, checked, item
 * and mob counters, elapsed time, view and simulation distances, and tick time. Unlike
 * S2COptimization, nothing depends on the pro flag, so every field is always written. The handler
 * stores the record in ClientAdminData.performance and bumps the shared revision on the client
 * work queue.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CPerformance(boolean pro, int speed, int minAgeSec, boolean protect,
                             boolean running, boolean preview, boolean cancelled,
                             int checked, int items, int mobs, long elapsedMs,
                             int view, int simulation, boolean distancesChanged, float mspt) {
    public void encode(FriendlyByteBuf buf) {
        // Booleans, VarInts, one VarLong and a trailing float must stay in exactly this order,
        // because decode feeds its reads straight into the constructor.
        buf.writeBoolean(pro).writeVarInt(speed).writeVarInt(minAgeSec)
                .writeBoolean(protect).writeBoolean(running).writeBoolean(preview)
                .writeBoolean(cancelled).writeVarInt(checked).writeVarInt(items)
                .writeVarInt(mobs).writeVarLong(elapsedMs).writeVarInt(view)
                .writeVarInt(simulation).writeBoolean(distancesChanged).writeFloat(mspt);
    }

    public static S2CPerformance decode(FriendlyByteBuf buf) {
        return new S2CPerformance(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarLong(),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readFloat());
    }

    public static void handle(S2CPerformance msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    ClientAdminData.performance = msg;
                    ClientAdminData.revision++;
                }));
    }
}
