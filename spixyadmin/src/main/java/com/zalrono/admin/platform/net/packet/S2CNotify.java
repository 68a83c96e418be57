/*
 * Sends a single notification to the client and forwards it to ClientAdminData.onNotify. It reuses
 * S2CNotifications.writeNote and readNote, so its bytes match one entry of the batch packet.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Pojedyncze powiadomienie wysyłane do klienta. Format wspólny z S2CNotifications. */
public record S2CNotify(S2CNotifications.Note note) {

    /**
     * Any change to writeNote or readNote alters this packet's layout too, so both packets move
     * together.
     */
    public void encode(FriendlyByteBuf buf) { S2CNotifications.writeNote(buf, note); }

    public static S2CNotify decode(FriendlyByteBuf buf) { return new S2CNotify(S2CNotifications.readNote(buf)); }

    public static void handle(S2CNotify msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onNotify(msg.note())));
    }
}
