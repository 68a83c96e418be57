/*
 * Sends a friend action with a target player's UUID to PlayerPanelService for the sender.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.player.PlayerPanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SFriend(Op op, UUID target) {
    public enum Op { REQUEST, ACCEPT, DECLINE, CANCEL, REMOVE }
    /**
     * The target is written without a presence flag, so every operation must carry one.
     */
    public void encode(FriendlyByteBuf b) { b.writeEnum(op); b.writeUUID(target); }
    public static C2SFriend decode(FriendlyByteBuf b) { return new C2SFriend(b.readEnum(Op.class), b.readUUID()); }
    public static void handle(C2SFriend msg, Supplier<PacketContext> ctx) {
        // Work is queued to the server thread, where a missing sender skips the call.
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PlayerPanelService.friend(p, msg.op(), msg.target()); });
    }
}
