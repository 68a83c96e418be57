/*
 * Sends one server monitoring snapshot to the client: tick rate, memory, CPU, world counts, disk,
 * uptime, player counts and a tick-rate history. decode reads the fifteen fields in encode's
 * order, and handle forwards the record to ClientAdminData.onMonitor.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Monitoring serwera: TPS, pamięć, CPU, świat, dysk, uptime. */
public record S2CMonitor(float tps, float mspt, int ramUsedMb, int ramMaxMb, int cpuProcess, int cpuSystem,
                         int entities, int items, int chunks, int worldMb, long diskFreeMb,
                         long uptimeSec, int online, int maxOnline, byte[] tpsHistory) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(tps); buf.writeFloat(mspt);
        buf.writeVarInt(ramUsedMb); buf.writeVarInt(ramMaxMb);
        buf.writeVarInt(cpuProcess); buf.writeVarInt(cpuSystem);
        buf.writeVarInt(entities); buf.writeVarInt(items); buf.writeVarInt(chunks);
        // Disk space and uptime are clamped to zero before writing, because a negative var-long
        // takes the full ten bytes. For example, a value of -1 is sent and received as 0.
        buf.writeVarInt(worldMb); buf.writeVarLong(Math.max(0, diskFreeMb));
        buf.writeVarLong(Math.max(0, uptimeSec));
        buf.writeVarInt(online); buf.writeVarInt(maxOnline);
        // The history goes out as a length-prefixed byte array. decode accepts at most 256 bytes
        // and throws on a longer array.
        buf.writeByteArray(tpsHistory);
    }

    public static S2CMonitor decode(FriendlyByteBuf buf) {
        return new S2CMonitor(buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarLong(), buf.readVarLong(), buf.readVarInt(), buf.readVarInt(),
                buf.readByteArray(256));
    }

    public static void handle(S2CMonitor msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onMonitor(msg)));
    }
}
