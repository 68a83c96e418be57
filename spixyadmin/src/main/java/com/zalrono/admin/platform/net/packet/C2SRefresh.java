/*
 * Asks the server for fresh data for one panel section. The section travels as its enum ordinal,
 * and handle passes it with the sender to PanelService.refresh.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Kliens-kérte friss adat egy szekcióhoz. */
public record C2SRefresh(Section section) {

    /**
     * Sections are sent by ordinal, so client and server need the same constants in the same
     * order; inserting one in the middle remaps every later section.
     */
    public enum Section { PANEL, PLAYERS, STAFF, LOG, CLAIMS, CLANS,
        MONITOR, SERVER, NOTIFS, HISTORY, REPORTS, RANKS, KITS, ANNOUNCEMENTS }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(section);
    }

    public static C2SRefresh decode(FriendlyByteBuf buf) {
        return new C2SRefresh(buf.readEnum(Section.class));
    }

    public static void handle(C2SRefresh msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) PanelService.refresh(sp, msg.section());
        });
    }
}
