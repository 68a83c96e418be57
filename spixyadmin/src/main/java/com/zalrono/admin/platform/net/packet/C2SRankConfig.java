/*
 * Saves a rank's whole configuration in one message. It holds the identity and display fields,
 * colors, join and leave messages, command flags, three boolean perks and two percentage
 * multipliers. encode writes the seventeen fields in record order. decode reads them in the same
 * order as constructor arguments, which Java evaluates left to right. handle passes the record to
 * RankService.configureRank.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.rank.RankService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Egy rang teljes beállításainak mentése. */
public record C2SRankConfig(String rankId, String name, int color, String prefix,
                            int weight, int bonusHomes, int cdFactorPct,
                            int nameColor, int chatColor, String joinMsg, String leaveMsg,
                            int cmdFlags, boolean flyInClaim, boolean keepInv,
                            boolean priorityJoin, int xpMultPct, int dropMultPct) {

    public void encode(FriendlyByteBuf buf) {
        // Null strings become empty strings. The limits 16, 24, 8 and 64 must equal the readUtf
        // limits in decode, or longer values fail.
        buf.writeUtf(rankId == null ? "" : rankId, 16);
        buf.writeUtf(name == null ? "" : name, 24);
        buf.writeInt(color);
        buf.writeUtf(prefix == null ? "" : prefix, 8);
        buf.writeVarInt(weight);
        buf.writeVarInt(bonusHomes);
        buf.writeVarInt(cdFactorPct);
        // The three colors use fixed 4-byte ints while counts and percentages use VarInts.
        // Changing one field's encoding on a single side shifts every field after it.
        buf.writeInt(nameColor);
        buf.writeInt(chatColor);
        buf.writeUtf(joinMsg == null ? "" : joinMsg, 64);
        buf.writeUtf(leaveMsg == null ? "" : leaveMsg, 64);
        buf.writeVarInt(cmdFlags);
        buf.writeBoolean(flyInClaim);
        buf.writeBoolean(keepInv);
        buf.writeBoolean(priorityJoin);
        buf.writeVarInt(xpMultPct);
        buf.writeVarInt(dropMultPct);
    }

    public static C2SRankConfig decode(FriendlyByteBuf buf) {
        return new C2SRankConfig(buf.readUtf(16), buf.readUtf(24), buf.readInt(), buf.readUtf(8),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readInt(), buf.readInt(),
                buf.readUtf(64), buf.readUtf(64), buf.readVarInt(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(C2SRankConfig msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) RankService.configureRank(sp, msg);
        });
    }
}
