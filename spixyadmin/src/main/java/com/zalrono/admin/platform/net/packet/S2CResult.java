/*
 * Delivers the outcome of a moderation action to the client as an ok flag plus a result code
 * string. handle passes both values to ClientAdminData.onResult in queued work.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Модерация»: результат действия. */
public record S2CResult(boolean ok, String code) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        // The code may be at most 64 characters; writeUtf throws on a longer string and readUtf
        // refuses one.
        buf.writeUtf(code, 64);
    }

    public static S2CResult decode(FriendlyByteBuf buf) {
        return new S2CResult(buf.readBoolean(), buf.readUtf(64));
    }

    public static void handle(S2CResult msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientAdminData.onResult(msg.ok(), msg.code())));
    }
}
