/*
 * Carries one JSON summary of the server as UTF-8 bytes and hands the decoded string to
 * ClientAdminData.onState.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Обзор»: единый JSON со сводкой сервера. */
public record S2CState(String json) {

    /**
     * This is 524288 bytes. The limit counts encoded bytes, so text of two-byte UTF-8 characters
     * such as Cyrillic fits about half as many characters.
     */
    private static final int MAX_JSON = 512 * 1024;

    public void encode(FriendlyByteBuf buf) {
        // The array is written with a VarInt length prefix. Only decode applies MAX_JSON, so a
        // longer summary is written but refused by readByteArray on the receiving side.
        buf.writeByteArray(json.getBytes(StandardCharsets.UTF_8));
    }

    public static S2CState decode(FriendlyByteBuf buf) {
        return new S2CState(new String(buf.readByteArray(MAX_JSON), StandardCharsets.UTF_8));
    }

    public static void handle(S2CState msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientAdminData.onState(msg.json())));
    }
}
