/*
 * Carries a support grant string from client to server. The handler acts only when the packet has
 * a sender and SupportService.present accepts the grant. It then sends that player the panel
 * capabilities, and after that runs the panel hello step.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.support.SupportService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client presents a support grant; once accepted the server sends caps and the hello. */
public record C2SSupport(String grant) {
    /**
     * The grant is capped at 8192 characters, the same limit decode reads with, so encoding and
     * decoding agree on the string length.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeUtf(grant, 8192); }

    public static C2SSupport decode(FriendlyByteBuf buf) { return new C2SSupport(buf.readUtf(8192)); }

    public static void handle(C2SSupport message, Supplier<PacketContext> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> {
            ServerPlayer player = contextSupplier.get().getSender();
            if (player == null || !SupportService.present(player, message.grant())) return;
            PanelService.sendCaps(player);
            PanelService.onHello(player);
        });
    }
}
