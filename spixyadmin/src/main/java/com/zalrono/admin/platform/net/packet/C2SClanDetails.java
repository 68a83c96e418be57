/*
 * Asks PanelService for details of one clan for the sending player.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SClanDetails(UUID clanId) {
    /**
     * The clan id is written unconditionally, with no presence flag.
     */
    public void encode(FriendlyByteBuf b) { b.writeUUID(clanId); }
    public static C2SClanDetails decode(FriendlyByteBuf b) { return new C2SClanDetails(b.readUUID()); }
    public static void handle(C2SClanDetails msg, Supplier<PacketContext> ctx) {
        // Runs on the server work queue and is dropped without a sender.
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PanelService.clanDetails(p, msg.clanId()); });
    }
}
