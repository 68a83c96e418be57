/*
 * Server message telling the client whether the territory features are licensed. The handler
 * queues the work and passes the flag to ClientClaimData only on the client side.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.client.ClientClaimData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CLicense(boolean licensed) {
    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(licensed); }
    public static S2CLicense decode(FriendlyByteBuf buf) {
        return new S2CLicense(buf.readBoolean());
    }

    public static void handle(S2CLicense msg, Supplier<PacketContext> supplier) {
        // unsafeRunWhenOn with Dist.CLIENT keeps the client-only ClientClaimData call out of
        // dedicated-server execution.
        supplier.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientClaimData.onLicense(msg.licensed())));
    }
}
