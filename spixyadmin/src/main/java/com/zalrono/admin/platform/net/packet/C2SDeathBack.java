/*
 * Requests PlayerPanelService.deathBack for the sender.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.player.PlayerPanelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SDeathBack() {
    /**
     * The message has no fields, so nothing is written and decode reads nothing.
     */
    public void encode(FriendlyByteBuf b) {}
    public static C2SDeathBack decode(FriendlyByteBuf b) { return new C2SDeathBack(); }
    public static void handle(C2SDeathBack msg, Supplier<PacketContext> ctx) {
        // Runs on the server work queue, and only when a server player sent it.
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PlayerPanelService.deathBack(p); });
    }
}
