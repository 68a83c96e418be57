/*
 * Records the sender's protocol number with ClientProto, then calls PanelService.onHello.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SHello(int protocol) {
    /**
     * The protocol number is sent as a varint.
     */
    public void encode(FriendlyByteBuf b) { b.writeVarInt(protocol); }
    public static C2SHello decode(FriendlyByteBuf b) { return new C2SHello(b.readVarInt()); }
    public static void handle(C2SHello msg, Supplier<PacketContext> ctx) {
        // mark runs before onHello, so onHello already sees the protocol this message reports.
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p == null) return; ClientProto.mark(p, msg.protocol()); PanelService.onHello(p); });
    }
}
