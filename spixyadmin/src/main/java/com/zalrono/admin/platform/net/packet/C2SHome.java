/*
 * Sends a home set, delete or teleport request by name to PlayerPanelService for the sender.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.player.PlayerPanelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SHome(Op op, String name) {
    public enum Op { SET, DELETE, TELEPORT }
    /**
     * The name is capped at 32 characters each way and is written for every operation.
     */
    public void encode(FriendlyByteBuf b) { b.writeEnum(op); b.writeUtf(name, 32); }
    public static C2SHome decode(FriendlyByteBuf b) { return new C2SHome(b.readEnum(Op.class), b.readUtf(32)); }
    public static void handle(C2SHome msg, Supplier<PacketContext> ctx) {
        // Queued onto the server thread and skipped without a server player.
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PlayerPanelService.home(p, msg.op(), msg.name()); });
    }
}
