/*
 * Sends one clan admin operation, with a target id and a single long value, to PanelService for
 * the sender.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SClansAdmin(Op op, UUID id, long value) {
    public enum Op { DISBAND, STOP_WAR, SET_LEVEL, GIVE_MONEY }
    public void encode(FriendlyByteBuf b) { b.writeEnum(op); b.writeUUID(id); b.writeLong(value); }
    /**
     * The constructor arguments are read left to right, matching encode: op, then id, then value.
     */
    public static C2SClansAdmin decode(FriendlyByteBuf b) { return new C2SClansAdmin(b.readEnum(Op.class), b.readUUID(), b.readLong()); }
    public static void handle(C2SClansAdmin msg, Supplier<PacketContext> ctx) {
        // Dropped when the context has no server player; otherwise op, id and value are passed on.
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PanelService.clansAdmin(p, msg.op(), msg.id(), msg.value()); });
    }
}
