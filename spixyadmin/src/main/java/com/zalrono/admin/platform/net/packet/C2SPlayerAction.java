/*
 * Targets one player by UUID with a moderation or movement op; handle forwards sender, op and
 * target to PlayerOps.act once the work is queued.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PlayerOps;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Játékos-művelet egy célponton. */
public record C2SPlayerAction(Op op, UUID target) {

    /**
     * writeEnum sends the ordinal, so reordering these constants changes what existing ordinals
     * mean between client and server.
     */
    public enum Op { FREEZE, UNFREEZE, TP_TO, TP_HERE, SPECTATE, VANISH, INSPECT }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        buf.writeUUID(target);
    }

    public static C2SPlayerAction decode(FriendlyByteBuf buf) {
        return new C2SPlayerAction(buf.readEnum(Op.class), buf.readUUID());
    }

    public static void handle(C2SPlayerAction msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) PlayerOps.act(sp, msg.op(), msg.target());
        });
    }
}
