/*
 * Payload-free request asking the server to resend the player panel; handle calls
 * PlayerPanelService.refreshRequested for the sender and nothing else.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.player.PlayerPanelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Játékos-panel frissítési kérés. */
public record C2SPlayerRefresh() {

    /**
     * Nothing is written, so decode reads nothing and always builds a fresh empty record.
     */
    public void encode(FriendlyByteBuf buf) {}

    public static C2SPlayerRefresh decode(FriendlyByteBuf buf) {
        return new C2SPlayerRefresh();
    }

    public static void handle(C2SPlayerRefresh msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) PlayerPanelService.refreshRequested(sp);
        });
    }
}
