/*
 * Sends a sample Adventure.Prize to the client quest editor, paired with the request string it
 * answers. The prize travels as Gson JSON text and is validated during decode, before handle
 * passes the request and prize to QuestEditor.acceptSample.
 */
package com.zalrono.admin.platform.net.packet;

import com.google.gson.Gson;
import com.zalrono.admin.client.adventure.QuestEditor;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Сервер → клиент: образец {@code Prize} для редактора квестов. */
public record S2CRewardSample(String request, Adventure.Prize prize) {

    /**
     * Gson instances are thread-safe, so this one shared instance serves both encode and decode.
     */
    private static final Gson JSON = new Gson();

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(request, 80);
        // The JSON text is limited to 32768 characters and the request to 80, and writeUtf throws
        // if either is exceeded.
        buf.writeUtf(JSON.toJson(prize), 32768);
    }

    public static S2CRewardSample decode(FriendlyByteBuf buf) {
        String request = buf.readUtf(80);
        Adventure.Prize p = JSON.fromJson(buf.readUtf(32768), Adventure.Prize.class);
        // Validation runs on the receiving side, so any exception it throws leaves decode and
        // handle is never reached.
        p.validate();
        return new S2CRewardSample(request, p);
    }

    public static void handle(S2CRewardSample msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        QuestEditor.acceptSample(msg.request(), msg.prize())));
    }
}
