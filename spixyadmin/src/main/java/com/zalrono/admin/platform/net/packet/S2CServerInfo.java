/*
 * Tells the client which mod version and protocol number the server runs, and passes both to
 * ClientAdminData.onServerInfo.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Сервер → клиент: версия мода и протокола сервера. */
public record S2CServerInfo(String modVersion, int protocol) {

    public void encode(FriendlyByteBuf buf) {
        // The version string is limited to 32 characters. protocol is a VarInt, so values under
        // 128 take a single byte.
        buf.writeUtf(modVersion, 32);
        buf.writeVarInt(protocol);
    }

    public static S2CServerInfo decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the version string is read before the protocol
        // number, as encode wrote them.
        return new S2CServerInfo(buf.readUtf(32), buf.readVarInt());
    }

    public static void handle(S2CServerInfo msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientAdminData.onServerInfo(msg.modVersion(), msg.protocol())));
    }
}
