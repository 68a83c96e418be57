/*
 * Carries a world-wide operation and a long argument from client to server. The queued handler
 * passes both, with the sending player, to PanelService.world, and drops the packet when no sender
 * is attached.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** World-wide toggles: chat lock, weather and time. */
public record C2SWorld(Op op, long value) {
    public enum Op { CHAT_ON, CHAT_OFF, WEATHER_CLEAR, WEATHER_RAIN, WEATHER_THUNDER, TIME_SET }

    /**
     * The value is written for every op, so the packet layout never depends on which op is sent.
     */
    public void encode(FriendlyByteBuf b) { b.writeEnum(op); b.writeLong(value); }

    public static C2SWorld decode(FriendlyByteBuf b) { return new C2SWorld(b.readEnum(Op.class), b.readLong()); }

    public static void handle(C2SWorld m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) PanelService.world(sender, m.op(), m.value());
        });
    }
}
