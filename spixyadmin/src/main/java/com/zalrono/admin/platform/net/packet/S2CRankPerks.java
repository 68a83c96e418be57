/*
 * Sends the full perk set of each rank to the client, with at most PlayerStore.MAX_RANKS entries
 * written or kept on reading. Each PerkDto goes as its rank id, two colours, join and leave
 * messages, a command flag mask, three boolean perks and two percentage multipliers, and decode
 * reads them back in that order. handle gives the list to ClientRankData.setPerks.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Панель»: полные привилегии рангов. */
public record S2CRankPerks(List<PerkDto> perks) {

    /**
     * rankId is limited to 16 characters and each message to 64. nameColor and chatColor are fixed
     * 4-byte ints, cmdFlags and both percentages are VarInts, and each boolean takes one byte.
     */
    public record PerkDto(String rankId, int nameColor, int chatColor,
                          String joinMsg, String leaveMsg,
                          int cmdFlags, boolean flyInClaim, boolean keepInv,
                          boolean priorityJoin, int xpMultPct, int dropMultPct) {}

    public void encode(FriendlyByteBuf buf) {
        // Entries past MAX_RANKS are dropped instead of sent. A shorter list keeps its own size,
        // so the count written always matches the entries that follow.
        int n = Math.min(perks.size(), PlayerStore.MAX_RANKS);
        buf.writeVarInt(n);
        // subList(0, n) limits the loop to exactly the n entries announced by the count above.
        for (PerkDto p : perks.subList(0, n)) {
            buf.writeUtf(p.rankId, 16);
            buf.writeInt(p.nameColor);
            buf.writeInt(p.chatColor);
            buf.writeUtf(p.joinMsg, 64);
            buf.writeUtf(p.leaveMsg, 64);
            buf.writeVarInt(p.cmdFlags);
            buf.writeBoolean(p.flyInClaim);
            buf.writeBoolean(p.keepInv);
            buf.writeBoolean(p.priorityJoin);
            buf.writeVarInt(p.xpMultPct);
            buf.writeVarInt(p.dropMultPct);
        }
    }

    public static S2CRankPerks decode(FriendlyByteBuf buf) {
        // Decode keeps at most 16 perks, the same cap the encoder applies.
        int n = Math.min(buf.readVarInt(), PlayerStore.MAX_RANKS);
        List<PerkDto> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new PerkDto(buf.readUtf(16), buf.readInt(), buf.readInt(),
                    buf.readUtf(64), buf.readUtf(64), buf.readVarInt(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt()));
        }
        return new S2CRankPerks(list);
    }

    public static void handle(S2CRankPerks msg, Supplier<PacketContext> ctx) {
        // The perk list is applied inside queued work through the client-only dispatch.
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientRankData.setPerks(msg.perks())));
    }
}
