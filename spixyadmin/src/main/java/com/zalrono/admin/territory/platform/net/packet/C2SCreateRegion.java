/*
 * Client request to create a region with a given name, at most 64 characters on the wire. The
 * server handler drops it when the sender is unknown or over their request budget, and otherwise
 * calls ClaimService.create.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.RequestBudget;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SCreateRegion(String name) {
    public void encode(FriendlyByteBuf buf) { buf.writeUtf(name, 64); }
    public static C2SCreateRegion decode(FriendlyByteBuf buf) {
        return new C2SCreateRegion(buf.readUtf(64));
    }

    public static void handle(C2SCreateRegion msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The budget check comes before any claim work, so a flood of requests is cut off
            // here.
            if (player == null || !RequestBudget.allow(player)) return;
            ClaimService.create(player, msg.name());
        });
    }
}
