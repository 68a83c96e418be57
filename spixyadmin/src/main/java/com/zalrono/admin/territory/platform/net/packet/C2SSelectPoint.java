/*
 * Client report that the player picked a selection point at a block position, with which
 * identifying the point. The server handler checks the sender and request budget, then passes both
 * values to ClaimService.selectPoint.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.RequestBudget;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SSelectPoint(int which, BlockPos pos) {
    /**
     * which is written as one byte and read back signed, so it survives only for -128 to 127; for
     * example 200 decodes as -56.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeByte(which); buf.writeBlockPos(pos); }
    public static C2SSelectPoint decode(FriendlyByteBuf buf) {
        return new C2SSelectPoint(buf.readByte(), buf.readBlockPos());
    }

    public static void handle(C2SSelectPoint msg, Supplier<PacketContext> supplier) {
        supplier.get().enqueueWork(() -> {
            ServerPlayer player = supplier.get().getSender();
            if (player == null || !RequestBudget.allow(player)) return;
            ClaimService.selectPoint(player, msg.which(), msg.pos());
        });
    }
}
