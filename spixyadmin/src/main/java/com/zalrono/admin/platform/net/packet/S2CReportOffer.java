/*
 * Carries one report offer to a player: an offer id, the killer's UUID and name, and a lifetime in
 * seconds. handle passes the whole message to ClientReportData.onOffer.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.report.ClientReportData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Игроку: предложение пожаловаться на убийцу (действует expireSec секунд). */
public record S2CReportOffer(long offerId, UUID killerId, String killerName, int expireSec) {

    /**
     * This field order defines the wire layout. decode reads offerId as a VarLong, then the UUID,
     * a name of up to 24 characters, and expireSec as a VarInt.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeVarLong(offerId);
        buf.writeUUID(killerId);
        buf.writeUtf(killerName, 24);
        buf.writeVarInt(expireSec);
    }

    public static S2CReportOffer decode(FriendlyByteBuf buf) {
        return new S2CReportOffer(buf.readVarLong(), buf.readUUID(),
                buf.readUtf(24), buf.readVarInt());
    }

    public static void handle(S2CReportOffer msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientReportData.onOffer(msg)));
    }
}
