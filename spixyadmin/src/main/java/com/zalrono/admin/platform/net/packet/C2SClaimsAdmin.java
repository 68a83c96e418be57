/*
 * Carries a claims admin operation on a region, plus a name used only for renames, and passes it
 * to PanelService for the sender.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SClaimsAdmin(Op op, UUID regionId, String name) {
    public enum Op { DELETE_REGION, TOGGLE_BYPASS, RENAME_REGION, RESIZE_REGION }
    /**
     * The all-zero UUID stands in for a null regionId on the wire.
     */
    private static final UUID ZERO = new UUID(0, 0);
    /**
     * Builds a message with an empty name.
     */
    public C2SClaimsAdmin(Op op, UUID regionId) { this(op, regionId, ""); }
    /**
     * The name is written only for RENAME_REGION; every other operation ends after the UUID.
     */
    public void encode(FriendlyByteBuf b) { b.writeEnum(op); b.writeUUID(regionId == null ? ZERO : regionId); if (op == Op.RENAME_REGION) b.writeUtf(name == null ? "" : name, 64); }
    public static C2SClaimsAdmin decode(FriendlyByteBuf b) {
        Op o = b.readEnum(Op.class); UUID id = b.readUUID();
        // A received zero UUID becomes null, and operations other than rename get an empty name
        // without reading any further bytes.
        return new C2SClaimsAdmin(o, ZERO.equals(id) ? null : id, o == Op.RENAME_REGION ? b.readUtf(64) : "");
    }
    public static void handle(C2SClaimsAdmin m, Supplier<PacketContext> ctx) { ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) PanelService.claimsAdmin(p, m.op(), m.regionId(), m.name()); }); }
}
