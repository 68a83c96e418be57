/*
 * Rank-management request that uses one layout for create, update, delete, grant and revoke, so
 * every op carries all fields. An absent target UUID is written as a sentinel and mapped back to
 * null on decode. handle passes the decoded record to RankService.rankAction.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.rank.RankService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Rang-kezelői műveletek (Rangok oldal). A hiányzó target nulla UUID-ként utazik. */
public record C2SRankAction(Op op, String rankId, UUID target,
                            String name, int color, String prefix, int weight,
                            int bonusHomes, int cdFactorPct) {

    public enum Op { CREATE, UPDATE, DELETE, GRANT, REVOKE }

    /**
     * Sentinel written in place of a null target; decode turns any UUID equal to it back into
     * null.
     */
    private static final UUID ZERO = new UUID(0L, 0L);

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        buf.writeUtf(rankId, 16);
        buf.writeUUID(target == null ? ZERO : target);
        buf.writeUtf(name == null ? "" : name, 24);
        // The color is a fixed 4-byte int, unlike the VarInt fields that follow the prefix.
        buf.writeInt(color);
        buf.writeUtf(prefix == null ? "" : prefix, 8);
        buf.writeVarInt(weight);
        buf.writeVarInt(bonusHomes);
        buf.writeVarInt(cdFactorPct);
    }

    public static C2SRankAction decode(FriendlyByteBuf buf) {
        Op op = buf.readEnum(Op.class);
        String rankId = buf.readUtf(16);
        UUID target = buf.readUUID();
        // Java evaluates these arguments left to right, so the remaining reads follow encode's
        // order: name, color, prefix, weight, bonusHomes, cdFactorPct.
        return new C2SRankAction(op, rankId, ZERO.equals(target) ? null : target,
                buf.readUtf(24), buf.readInt(), buf.readUtf(8),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(C2SRankAction msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) RankService.rankAction(sp, msg);
        });
    }
}
