/*
 * Sends a whole AdventureState from server to client as one Gson JSON string. The handler hands
 * the rebuilt state to ClientAdventure.accept via ClientDispatch with Dist.CLIENT.
 */
package com.zalrono.admin.platform.net.packet;

import com.google.gson.Gson;
import com.zalrono.admin.client.adventure.ClientAdventure;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Full Adventure state snapshot, sent as JSON. */
public record S2CAdventure(AdventureState state) {
    private static final Gson JSON = new Gson();

    /**
     * Encode and decode pass the same 262144-character limit, so any JSON the writer accepts fits
     * what the reader allows.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeUtf(JSON.toJson(state), 262144); }

    public static S2CAdventure decode(FriendlyByteBuf buf) {
        return new S2CAdventure(JSON.fromJson(buf.readUtf(262144), AdventureState.class));
    }

    public static void handle(S2CAdventure message, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientAdventure.accept(message.state)));
    }
}
