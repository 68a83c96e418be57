/*
 * Sends two lists of punishment entries to the client, mutes first and then bans. encode writes
 * each list as a VarInt count followed by its entries, and decode reads them back in the same
 * order, so the field order in writeList and readList must stay identical. handle passes both
 * decoded lists to ClientAdminData.onPunishments through the packet context's queued work.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Панель»: момент. снимок активных мутов/банов. */
public record S2CPunishments(List<Entry> mutes, List<Entry> bans) {

    /**
     * On the wire, name and byName may be at most 16 characters and reason at most 200. writeUtf
     * throws on a longer string, so the sender must trim these first. until goes as a fixed 8-byte
     * long.
     */
    public record Entry(UUID id, String name, long until, String reason, String byName) {}

    public void encode(FriendlyByteBuf buf) {
        writeList(buf, mutes);
        writeList(buf, bans);
    }

    private static void writeList(FriendlyByteBuf buf, List<Entry> list) {
        buf.writeVarInt(list.size());
        for (Entry e : list) {
            buf.writeUUID(e.id);
            buf.writeUtf(e.name, 16);
            buf.writeLong(e.until);
            buf.writeUtf(e.reason, 200);
            buf.writeUtf(e.byName, 16);
        }
    }

    public static S2CPunishments decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first readList call consumes the mutes
        // list that encode wrote first.
        return new S2CPunishments(readList(buf), readList(buf));
    }

    private static List<Entry> readList(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Only the initial capacity is capped at 1024; the loop still reads all n entries from the
        // buffer.
        List<Entry> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {
            list.add(new Entry(buf.readUUID(), buf.readUtf(16), buf.readLong(),
                    buf.readUtf(200), buf.readUtf(16)));
        }
        return list;
    }

    public static void handle(S2CPunishments msg, Supplier<PacketContext> ctx) {
        // The runnable that touches ClientAdminData is built inside a supplier, so it is only
        // created if unsafeRunWhenOn calls that supplier.
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientAdminData.onPunishments(msg.mutes(), msg.bans())));
    }
}
