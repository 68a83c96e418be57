/*
 * Sends complete report records to the client panel as a VarInt count followed by twelve fields
 * per report. encode and decode walk the fields in the same order, so adding or moving a field
 * means changing both. handle forwards the decoded list to ClientAdminData.onReports.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Панель»: жалобы целиком. */
public record S2CReports(List<ReportDto> reports) {

    /**
     * reason and status travel as single bytes, so only values from -128 to 127 fit. Names are
     * capped at 24 characters and comment at 120. id, createdAt and resolvedAt are VarLongs.
     */
    public record ReportDto(long id, UUID reporterId, String reporterName,
                            UUID targetId, String targetName, byte reason,
                            String comment, long createdAt, byte status,
                            String resolvedByName, long resolvedAt,
                            boolean targetOnline) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(reports.size());
        for (ReportDto r : reports) {
            buf.writeVarLong(r.id);
            buf.writeUUID(r.reporterId);
            buf.writeUtf(r.reporterName, 24);
            buf.writeUUID(r.targetId);
            buf.writeUtf(r.targetName, 24);
            // writeByte keeps the low 8 bits of its int argument, and readByte returns them as a
            // signed byte, so the byte value comes back unchanged.
            buf.writeByte(r.reason);
            buf.writeUtf(r.comment, 120);
            buf.writeVarLong(r.createdAt);
            buf.writeByte(r.status);
            buf.writeUtf(r.resolvedByName, 24);
            buf.writeVarLong(r.resolvedAt);
            buf.writeBoolean(r.targetOnline);
        }
    }

    public static S2CReports decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The received count is used directly as the initial capacity.
        List<ReportDto> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new ReportDto(buf.readVarLong(), buf.readUUID(), buf.readUtf(24),
                    buf.readUUID(), buf.readUtf(24), buf.readByte(), buf.readUtf(120),
                    buf.readVarLong(), buf.readByte(), buf.readUtf(24),
                    buf.readVarLong(), buf.readBoolean()));
        }
        return new S2CReports(list);
    }

    public static void handle(S2CReports msg, Supplier<PacketContext> ctx) {
        // Queued work hands the list to ClientAdminData only through the client-side dispatch.
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientAdminData.onReports(msg.reports())));
    }
}
