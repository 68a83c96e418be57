/*
 * Tells the client which claim tools it may use, rename and resize. Decode reads the two booleans
 * in write order, and the handler stores them in ClientAdminData's static claimsRename and
 * claimsResize fields via ClientDispatch with Dist.CLIENT.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Which claim editing tools (rename, resize) the client may use. */
public record S2CClaimsTools(boolean rename, boolean resize) {
    public void encode(FriendlyByteBuf b) { b.writeBoolean(rename); b.writeBoolean(resize); }

    public static S2CClaimsTools decode(FriendlyByteBuf b) { return new S2CClaimsTools(b.readBoolean(), b.readBoolean()); }

    public static void handle(S2CClaimsTools m, Supplier<PacketContext> ctx) {
        // Both fields are set inside the same queued task, so they are updated together.
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientAdminData.claimsRename = m.rename();
            ClientAdminData.claimsResize = m.resize();
        }));
    }
}
