/*
 * Transfers rank grants to the client as a VarInt count, then each grant's player UUID, player
 * name, rank id, granter name and grant time. decode reads the fields in exactly that order, and
 * handle passes the rebuilt message to ClientRankData.onGrants.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Панель»: выдачи рангов игрокам. */
public record S2CRankGrants(List<GrantDto> grants) {

    /**
     * Names may be up to 24 characters and rankId up to 16, the same rank id limit S2CRankDefs
     * uses. grantedAt is a VarLong, so small values take few bytes and a negative one takes the
     * full 10.
     */
    public record GrantDto(UUID playerId, String playerName, String rankId,
                           String grantedByName, long grantedAt) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(grants.size());
        for (GrantDto g : grants) {
            buf.writeUUID(g.playerId);
            buf.writeUtf(g.playerName, 24);
            buf.writeUtf(g.rankId, 16);
            buf.writeUtf(g.grantedByName, 24);
            buf.writeVarLong(g.grantedAt);
        }
    }

    public static S2CRankGrants decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The initial capacity is the raw received count.
        List<GrantDto> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new GrantDto(buf.readUUID(), buf.readUtf(24), buf.readUtf(16),
                    buf.readUtf(24), buf.readVarLong()));
        }
        return new S2CRankGrants(list);
    }

    public static void handle(S2CRankGrants msg, Supplier<PacketContext> ctx) {
        // The work is queued on the packet context and reaches ClientRankData only through the
        // client-side dispatch.
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientRankData.onGrants(msg)));
    }
}
