/*
 * Sends the id of a kit the player wants to claim; the queued work hands it with the sender to
 * KitService.claim.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.kit.KitService;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Játékos lekér egy kitet. */
public record C2SKitClaim(String kitId) {

    public void encode(FriendlyByteBuf buf) {
        // A null id goes out as an empty string, and both sides cap the id at 16 characters.
        buf.writeUtf(kitId == null ? "" : kitId, 16);
    }

    public static C2SKitClaim decode(FriendlyByteBuf buf) {
        return new C2SKitClaim(buf.readUtf(16));
    }

    public static void handle(C2SKitClaim msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) KitService.claim(sp, msg.kitId());
        });
    }
}
