/*
 * Sends the rank catalogue to the client as a VarInt count followed by one RankDto per rank.
 * decode mirrors the write order field by field. handle hands the whole message to
 * ClientRankData.onDefs through queued work.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Панель»: каталог рангов. */
public record S2CRankDefs(List<RankDto> ranks) {

    /**
     * Wire limits are 16 characters for id, 24 for name and 8 for prefix, and writeUtf throws if
     * any is longer. color is written as a fixed 4-byte int, while weight, bonusHomes and
     * cdFactorPct are VarInts.
     */
    public record RankDto(String id, String name, int color, String prefix,
                          int weight, int bonusHomes, int cdFactorPct) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(ranks.size());
        for (RankDto r : ranks) {
            buf.writeUtf(r.id, 16);
            buf.writeUtf(r.name, 24);
            buf.writeInt(r.color);
            buf.writeUtf(r.prefix, 8);
            buf.writeVarInt(r.weight);
            buf.writeVarInt(r.bonusHomes);
            buf.writeVarInt(r.cdFactorPct);
        }
    }

    public static S2CRankDefs decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The received count is used as the initial capacity as it stands.
        List<RankDto> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new RankDto(buf.readUtf(16), buf.readUtf(24), buf.readInt(),
                    buf.readUtf(8), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt()));
        }
        return new S2CRankDefs(list);
    }

    public static void handle(S2CRankDefs msg, Supplier<PacketContext> ctx) {
        // ClientRankData is only referenced once unsafeRunWhenOn invokes the outer supplier.
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientRankData.onDefs(msg)));
    }
}
