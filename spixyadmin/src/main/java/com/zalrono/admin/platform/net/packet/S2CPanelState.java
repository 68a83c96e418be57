/*
 * Sends a fixed-layout summary of panel state to the client: chat switch, weather code, day time,
 * player counts, tick rate, uptime, mute and ban counts, and claim and clan availability. The
 * handler passes it to ClientAdminData.onPanelState on the client work queue.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CPanelState(boolean chatOn, byte weather, long dayTime, int online, int maxOnline,
                            float tps, long uptimeSec, int muteCount, int banCount,
                            boolean claimsAvailable, boolean clansAvailable) {
    public void encode(FriendlyByteBuf buf) {
        // Field order here must match the constructor-argument order in decode, which reads
        // positionally. Weather travels as a single byte and the counters as VarInts.
        buf.writeBoolean(chatOn).writeByte(weather).writeVarLong(dayTime)
                .writeVarInt(online).writeVarInt(maxOnline).writeFloat(tps).writeVarLong(uptimeSec)
                .writeVarInt(muteCount).writeVarInt(banCount).writeBoolean(claimsAvailable).writeBoolean(clansAvailable);
    }

    public static S2CPanelState decode(FriendlyByteBuf buf) {
        return new S2CPanelState(buf.readBoolean(), buf.readByte(), buf.readVarLong(),
                buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readVarLong(),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(S2CPanelState msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAdminData.onPanelState(msg)));
    }
}
