/*
 * Carries a clan bank adjustment or war cancellation, with a reason, a request id and an expected
 * revision, to PanelService for the sender.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SClanMutation(Op op, UUID clanId, UUID warId, long delta, String reason, UUID requestId, long expectedRevision) {
    public enum Op { ADJUST_BANK, CANCEL_WAR }
    public void encode(FriendlyByteBuf b) {
        // Only warId is optional and flagged; clanId and requestId are written as plain UUIDs.
        b.writeEnum(op); b.writeUUID(clanId); b.writeBoolean(warId != null); if (warId != null) b.writeUUID(warId);
        // The reason is capped at 160 characters, and decode reads it with the same limit.
        b.writeLong(delta); b.writeUtf(reason, 160); b.writeUUID(requestId); b.writeLong(expectedRevision);
    }
    public static C2SClanMutation decode(FriendlyByteBuf b) {
        Op op = b.readEnum(Op.class); UUID clan = b.readUUID(); UUID war = b.readBoolean() ? b.readUUID() : null;
        // Java evaluates arguments left to right, so these reads follow encode order: delta,
        // reason, request id, revision.
        return new C2SClanMutation(op, clan, war, b.readLong(), b.readUtf(160), b.readUUID(), b.readLong());
    }
    public static void handle(C2SClanMutation msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PanelService.clanMutation(p, msg); });
    }
}
