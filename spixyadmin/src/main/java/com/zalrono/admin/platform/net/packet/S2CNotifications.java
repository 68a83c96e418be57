/*
 * Sends a batch of notifications to the client. writeNote and readNote define the per-note layout
 * that S2CNotify shares, encode prefixes it with a count, and handle forwards the list to
 * ClientAdminData.onNotifications.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Lista powiadomień. */
public record S2CNotifications(List<Note> notes) {
    /**
     * Note is the unit shared by both notification packets, so changing its fields changes the
     * wire format of both.
     */
    public record Note(long id, long at, String type, String a, String b) {}

    /** Wspólny format jednego powiadomienia (używany też przez S2CNotify). */
    public static void writeNote(FriendlyByteBuf buf, Note n) {
        // A negative timestamp is clamped to 0 before writing so its var-long stays short; the id
        // is written as given.
        buf.writeVarLong(n.id()); buf.writeVarLong(Math.max(0, n.at()));
        buf.writeUtf(n.type(), 32);
        buf.writeUtf(n.a(), 64); buf.writeUtf(n.b(), 64);
    }

    public static Note readNote(FriendlyByteBuf buf) {
        return new Note(buf.readVarLong(), buf.readVarLong(),
                buf.readUtf(32), buf.readUtf(64), buf.readUtf(64));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(notes.size());
        for (Note n : notes) writeNote(buf, n);
    }

    public static S2CNotifications decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Capacity is limited to 128, but the loop still reads all n notes.
        List<Note> out = new ArrayList<>(Math.min(n, 128));
        for (int i = 0; i < n; i++) out.add(readNote(buf));
        return new S2CNotifications(out);
    }

    public static void handle(S2CNotifications msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onNotifications(msg.notes())));
    }
}
