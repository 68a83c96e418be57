/*
 * Moderator decision on a report, RESOLVE or DISMISS plus the report id as a VarLong; handle
 * forwards op and id with the sender to ReportService.action.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.report.ReportService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Moderátor-oldali jelentés-intézkedés. */
public record C2SReportAction(Op op, long reportId) {

    public enum Op { RESOLVE, DISMISS }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        buf.writeVarLong(reportId);
    }

    /**
     * Reads the enum before the id, the same order encode writes them, since Java evaluates the
     * constructor arguments left to right.
     */
    public static C2SReportAction decode(FriendlyByteBuf buf) {
        return new C2SReportAction(buf.readEnum(Op.class), buf.readVarLong());
    }

    public static void handle(C2SReportAction msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) ReportService.action(sp, msg.op(), msg.reportId());
        });
    }
}
