/*
 * Client request with no payload beyond one enum value, asking the server to send data or toggle
 * selection state. The server handler checks the sender and request budget, then sends each value
 * to its ClaimService call or to TerritorySettings.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.RequestBudget;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SRequest(Req req) {
    /**
     * Encoded as an ordinal, so both sides need the same constant order.
     */
    public enum Req { MY_REGIONS, SELECTION, PLAYERS, CLEAR_SELECTION, TOGGLE_WAND, SETTINGS }

    public void encode(FriendlyByteBuf buf) { buf.writeEnum(req); }
    public static C2SRequest decode(FriendlyByteBuf buf) {
        return new C2SRequest(buf.readEnum(Req.class));
    }

    public static void handle(C2SRequest msg, Supplier<PacketContext> supplier) {
        supplier.get().enqueueWork(() -> {
            ServerPlayer player = supplier.get().getSender();
            if (player == null || !RequestBudget.allow(player)) return;
            switch (msg.req()) {
                case MY_REGIONS -> {
                    // MY_REGIONS sends the license state before the region list, in that order.
                    ClaimService.sendLicense(player);
                    ClaimService.sendRegions(player);
                }
                case SELECTION -> ClaimService.sendSelection(player);
                case PLAYERS -> ClaimService.sendPlayers(player);
                case CLEAR_SELECTION -> ClaimService.clearSelection(player);
                case TOGGLE_WAND -> ClaimService.toggleWand(player);
                case SETTINGS -> TerritorySettings.send(player);
            }
        });
    }
}
