/*
 * Sends the server's announcement schedules to the client as a bounded list of ScheduleDto
 * records, each written field by field. On receipt the list goes to ClientAdminData.setAnnounces
 * via ClientDispatch with Dist.CLIENT. Encode and decode must keep the same field order and string
 * limits.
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

/** Snapshot of announcement schedules; the client reads at most 32. */
public record S2CAnnounceState(List<ScheduleDto> schedules) {
    public record ScheduleDto(long id, byte type, String text, String subtitle, int color, boolean sound, int bossbarSec,
                              int intervalMin, boolean enabled, long lastFiredAt) {}

    public void encode(FriendlyByteBuf b) {
        // The writer sends at most 32 schedules, the same cap the reader applies, so the buffer
        // stays aligned.
        int n = Math.min(schedules.size(), 32);
        b.writeVarInt(n);
        // subList(0, n) drops any schedules past the 32nd; for a list of 40, only the first 32 are
        // written.
        for (ScheduleDto s : schedules.subList(0, n)) {
            // Text and subtitle are limited to 256 and 128 characters, matching the readUtf limits
            // in decode.
            b.writeLong(s.id()); b.writeByte(s.type()); b.writeUtf(s.text(), 256); b.writeUtf(s.subtitle(), 128); b.writeInt(s.color());
            b.writeBoolean(s.sound()); b.writeVarInt(s.bossbarSec()); b.writeVarInt(s.intervalMin());
            b.writeBoolean(s.enabled()); b.writeLong(s.lastFiredAt());
        }
    }

    public static S2CAnnounceState decode(FriendlyByteBuf b) {
        // Counts above 32 are clamped to 32. A negative count passes Math.min unchanged, and the
        // ArrayList constructor then throws IllegalArgumentException.
        int n = Math.min(b.readVarInt(), 32); List<ScheduleDto> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new ScheduleDto(b.readLong(), b.readByte(), b.readUtf(256), b.readUtf(128), b.readInt(),
                b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readLong()));
        return new S2CAnnounceState(out);
    }

    public static void handle(S2CAnnounceState m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.setAnnounces(m.schedules())));
    }
}
