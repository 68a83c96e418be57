/*
 * Carries a group operation, with an optional group id, an optional target and a name, to
 * PlayerPanelService for the sender.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.player.PlayerPanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SGroup(Op op, UUID groupId, UUID target, String name) {
    public enum Op { CREATE, DISBAND, INVITE, ACCEPT, DECLINE, LEAVE, KICK }
    public void encode(FriendlyByteBuf b) {
        // Each optional UUID is preceded by a boolean, so a message with neither is the op, two
        // false flags and the name.
        b.writeEnum(op); b.writeBoolean(groupId != null); if (groupId != null) b.writeUUID(groupId);
        // A null name is written as an empty string of up to 32 characters.
        b.writeBoolean(target != null); if (target != null) b.writeUUID(target); b.writeUtf(name == null ? "" : name, 32);
    }
    public static C2SGroup decode(FriendlyByteBuf b) {
        // The flags are read in the same order as written, group before target.
        Op op = b.readEnum(Op.class); UUID g = b.readBoolean() ? b.readUUID() : null; UUID t = b.readBoolean() ? b.readUUID() : null;
        return new C2SGroup(op, g, t, b.readUtf(32));
    }
    public static void handle(C2SGroup msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PlayerPanelService.group(p, msg.op(), msg.groupId(), msg.target(), msg.name()); });
    }
}
