/*
 * Tells the client its panel capability bitmask and OP status. The handler passes both to
 * ClientAdminData.onCaps via ClientDispatch with Dist.CLIENT.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Tells the client which panel capabilities it may use, and whether the player is OP. */
public record S2CCaps(int capsMask, boolean isOp) {
    /**
     * The mask is a VarInt, so masks up to 127 take one byte, while masks using high bits or
     * negative values take up to five bytes.
     */
    public void encode(FriendlyByteBuf b) { b.writeVarInt(capsMask); b.writeBoolean(isOp); }

    public static S2CCaps decode(FriendlyByteBuf b) {
        return new S2CCaps(b.readVarInt(), b.readBoolean());
    }

    public static void handle(S2CCaps m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAdminData.onCaps(m.capsMask(), m.isOp())));
    }
}
