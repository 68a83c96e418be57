/*
 * Files a report against an offer id with a reason byte and a comment of up to 120 characters;
 * handle passes the three values and the sender to ReportService.report.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.report.ReportService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Jelentés egy offerhez. */
public record C2SReport(long offerId, byte reason, String comment) {

    public void encode(FriendlyByteBuf buf) {
        // The offer id is a VarLong, so small ids take few bytes. decode reads VarLong, byte and
        // string in this same order.
        buf.writeVarLong(offerId);
        buf.writeByte(reason);
        buf.writeUtf(comment, 120);
    }

    public static C2SReport decode(FriendlyByteBuf buf) {
        return new C2SReport(buf.readVarLong(), buf.readByte(), buf.readUtf(120));
    }

    public static void handle(C2SReport msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) ReportService.report(sp, msg.offerId(), msg.reason(), msg.comment());
        });
    }
}
