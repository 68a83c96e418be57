/*
 * Sends recent admin-action log entries to the client as a count followed by each entry's
 * timestamp and four bounded strings. The decoded list is passed to ClientAdminData.onLog.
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

/** Log akcji admina (ostatnie zdarzenia). */
public record S2CLog(List<Entry> entries) {

    public record Entry(long at, String whoName, String action, String target, String details) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(entries.size());
        for (Entry e : entries) {
            // at is written as a fixed 8-byte long. decode uses the same string limits of 16, 32,
            // 64 and 128, and any longer string makes writeUtf throw.
            buf.writeLong(e.at()); buf.writeUtf(e.whoName(), 16);
            buf.writeUtf(e.action(), 32); buf.writeUtf(e.target(), 64); buf.writeUtf(e.details(), 128);
        }
    }

    public static S2CLog decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Only the initial capacity is capped at 512; every one of the n entries is still read.
        List<Entry> out = new ArrayList<>(Math.min(n, 512));
        for (int i = 0; i < n; i++) out.add(new Entry(buf.readLong(), buf.readUtf(16), buf.readUtf(32),
                buf.readUtf(64), buf.readUtf(128)));
        return new S2CLog(out);
    }

    public static void handle(S2CLog msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onLog(msg.entries())));
    }
}
