/*
 * Tells the client whether the module is licensed, as one boolean forwarded to
 * ClientAdminData.onLicense.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Status licencji modułu. */
public record S2CLicense(boolean licensed) {
    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(licensed); }
    public static S2CLicense decode(FriendlyByteBuf buf) { return new S2CLicense(buf.readBoolean()); }
    public static void handle(S2CLicense msg, Supplier<PacketContext> c) {
        // With the nested supplier-of-runnable shape, ClientAdminData is referenced only inside
        // the innermost lambda body. It is touched when that lambda runs, not when the handler
        // runs.
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onLicense(msg.licensed())));
    }
}
