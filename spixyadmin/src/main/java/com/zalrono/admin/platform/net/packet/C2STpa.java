/*
 * Carries one teleport-request action (ask, accept, decline or cancel) and the target player's
 * UUID from client to server. The queued handler passes both, with the sending player, to
 * PlayerPanelService.tpa, and drops the packet when no sender is attached.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.player.PlayerPanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Teleport requests, the answer, and withdrawing an unanswered one, aimed at a target player. */
public record C2STpa(Op op, UUID target) {
    public enum Op { ASK, ACCEPT, DECLINE, CANCEL }

    /**
     * The wire order is the enum then the UUID, and decode reads them back in exactly that order.
     */
    public void encode(FriendlyByteBuf b) { b.writeEnum(op); b.writeUUID(target); }

    public static C2STpa decode(FriendlyByteBuf b) {
        return new C2STpa(b.readEnum(Op.class), b.readUUID());
    }

    public static void handle(C2STpa m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) PlayerPanelService.tpa(sender, m.op(), m.target());
        });
    }
}
