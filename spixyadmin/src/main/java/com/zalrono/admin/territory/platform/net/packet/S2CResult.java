/*
 * Server reply reporting whether a requested operation succeeded, plus a code of at most 64
 * characters. On the client the pair goes to ClientClaimData.onResult.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.client.ClientClaimData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CResult(boolean ok, String code) {
    /**
     * Both sides use the 64-character cap, so longer codes cannot be sent.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(ok); buf.writeUtf(code, 64); }
    public static S2CResult decode(FriendlyByteBuf buf) {
        return new S2CResult(buf.readBoolean(), buf.readUtf(64));
    }

    public static void handle(S2CResult msg, Supplier<PacketContext> supplier) {
        supplier.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientClaimData.onResult(msg.ok(), msg.code())));
    }
}
