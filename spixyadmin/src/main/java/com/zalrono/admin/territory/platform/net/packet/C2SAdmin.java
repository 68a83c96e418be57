/*
 * Client request for an administrative operation, optionally aimed at a region, with a flag and a
 * short text. The handler runs on the server work queue and passes the message to
 * ClaimService.admin only for a known sender within their request budget.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.RequestBudget;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SAdmin(Op op, boolean hasRegion, UUID region, boolean flag, String text) {
    /**
     * Written by ordinal with writeEnum, so client and server need the same constant order.
     */
    public enum Op { TOGGLE_BYPASS, CREATE_ADMIN, CREATE_SAFEZONE, CONVERT_ADMIN }

    public void encode(FriendlyByteBuf out) {
        out.writeEnum(op);
        out.writeBoolean(hasRegion);
        // The region UUID is on the wire only when hasRegion is true, and decode reads it under
        // the same condition; otherwise region decodes as null.
        if (hasRegion) out.writeUUID(region);
        out.writeBoolean(flag);
        // A null text is sent as the empty string; both sides cap the text at 64 characters.
        out.writeUtf(text == null ? "" : text, 64);
    }

    public static C2SAdmin decode(FriendlyByteBuf in) {
        Op operation = in.readEnum(Op.class);
        boolean hasRegion = in.readBoolean();
        UUID region = hasRegion ? in.readUUID() : null;
        return new C2SAdmin(operation, hasRegion, region, in.readBoolean(), in.readUtf(64));
    }

    public static void handle(C2SAdmin message, Supplier<PacketContext> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player != null && RequestBudget.allow(player)) ClaimService.admin(player, message);
        });
    }
}
