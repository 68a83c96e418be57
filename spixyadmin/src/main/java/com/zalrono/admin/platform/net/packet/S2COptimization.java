/*
 * Carries a server diagnostics snapshot to the client: tick time, heap and garbage-collection
 * figures, a chunk-density scan report and profiler cost totals. The leading pro flag decides the
 * whole layout. When it is false only that flag travels and the receiver rebuilds the empty
 * locked() value. Otherwise every field follows in a fixed order that encode and decode must
 * mirror exactly. The handler replaces the shared ClientAdminData.optimization snapshot and bumps
 * the shared revision counter.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.core.optimization.ChunkDensity;
import com.zalrono.admin.core.optimization.JfrCapture;
import com.zalrono.admin.core.optimization.ProfileTotals;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2COptimization(boolean pro, long at, float mspt, long heapUsed, long heapMax,
                              long gcMillis, long gcWindowMillis, int loadedChunks,
                              boolean scanning, int checked, boolean truncated,
                              UUID reportId, long reportAt, List<ChunkDensity> chunks,
                              int profilePhase, int profileSeconds, int samples,
                              long allocatedBytes, List<ProfileTotals.Cost> costs,
                              boolean canReturn) {
    /**
     * Empty value for the non-pro case. decode returns it whenever the leading flag is false, so
     * the client sees its zeros, empty lists and the C2SOptimization.NONE report id.
     */
    public static S2COptimization locked() {
        return new S2COptimization(false, 0, 0F, 0, 0, 0, 0, 0, false, 0, false,
                C2SOptimization.NONE, 0, List.of(), 0, 0, 0, 0, List.of(), false);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(pro);
        // A locked snapshot writes nothing after the flag, so its other fields never reach the
        // client.
        if (!pro) return;
        // Sizes and counters go out as VarInts or VarLongs, which take fewer bytes for small
        // non-negative values. at and reportAt stay fixed 8-byte longs.
        buf.writeLong(at).writeFloat(mspt).writeVarLong(heapUsed).writeVarLong(heapMax)
                .writeVarLong(gcMillis).writeVarLong(gcWindowMillis).writeVarInt(loadedChunks)
                .writeBoolean(scanning).writeVarInt(checked).writeBoolean(truncated)
                .writeUUID(reportId).writeLong(reportAt).writeVarInt(chunks.size());
        // Each chunk is written in the order the ChunkDensity constructor takes its arguments in
        // decode. The dimension string is capped at 256 characters, the same bound readUtf uses.
        for (ChunkDensity chunk : chunks) {
            buf.writeUtf(chunk.dimension(), 256).writeInt(chunk.x()).writeInt(chunk.z())
                    .writeVarInt(chunk.entities()).writeVarInt(chunk.items())
                    .writeVarInt(chunk.mobs()).writeVarInt(chunk.blockEntities())
                    .writeBoolean(chunk.forced());
        }
        buf.writeVarInt(profilePhase).writeVarInt(profileSeconds).writeVarInt(samples)
                .writeVarLong(allocatedBytes).writeVarInt(costs.size());
        // Cost owners are capped at 96 characters, matching readUtf(96) on the receiving side.
        for (ProfileTotals.Cost cost : costs) {
            buf.writeUtf(cost.owner(), 96).writeVarInt(cost.samples())
                    .writeVarLong(cost.allocatedBytes());
        }
        // This is written last, after the variable-length cost list, so decode reads it only once
        // both loops have consumed their entries.
        buf.writeBoolean(canReturn);
    }

    /**
     * Reads a list length and rejects anything outside 0..limit with IllegalArgumentException
     * before any list is sized. For example, with a limit of 20 a count of 20 is accepted, but 21
     * aborts decoding of the whole packet.
     */
    private static int count(FriendlyByteBuf buf, int limit) {
        int value = buf.readVarInt();
        if (value < 0 || value > limit) throw new IllegalArgumentException("Invalid diagnostics count");
        return value;
    }

    public static S2COptimization decode(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) return locked();
        long at = buf.readLong();
        float mspt = buf.readFloat();
        long heapUsed = buf.readVarLong();
        long heapMax = buf.readVarLong();
        long gcMillis = buf.readVarLong();
        long gcWindowMillis = buf.readVarLong();
        int loadedChunks = buf.readVarInt();
        boolean scanning = buf.readBoolean();
        int checked = buf.readVarInt();
        boolean truncated = buf.readBoolean();
        UUID reportId = buf.readUUID();
        long reportAt = buf.readLong();
        // At most 20 chunks are accepted. A sender with a longer chunk list produces a packet that
        // fails to decode.
        int chunkCount = count(buf, 20);
        List<ChunkDensity> chunks = new ArrayList<>(chunkCount);
        for (int i = 0; i < chunkCount; i++) {
            chunks.add(new ChunkDensity(buf.readUtf(256), buf.readInt(), buf.readInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readBoolean()));
        }
        int profilePhase = buf.readVarInt();
        int profileSeconds = buf.readVarInt();
        int samples = buf.readVarInt();
        long allocatedBytes = buf.readVarLong();
        // The cost list is bounded by JfrCapture.MAX_COSTS in the same way. Zero is allowed and
        // yields an empty list.
        int costCount = count(buf, JfrCapture.MAX_COSTS);
        List<ProfileTotals.Cost> costs = new ArrayList<>(costCount);
        for (int i = 0; i < costCount; i++) {
            costs.add(new ProfileTotals.Cost(buf.readUtf(96), buf.readVarInt(), buf.readVarLong()));
        }
        // Java evaluates constructor arguments left to right, so the trailing readBoolean for
        // canReturn runs after every other read. List.copyOf hands the record unmodifiable lists.
        return new S2COptimization(true, at, mspt, heapUsed, heapMax, gcMillis, gcWindowMillis,
                loadedChunks, scanning, checked, truncated, reportId, reportAt, List.copyOf(chunks),
                profilePhase, profileSeconds, samples, allocatedBytes, List.copyOf(costs), buf.readBoolean());
    }

    public static void handle(S2COptimization msg, Supplier<PacketContext> ctx) {
        // The work is queued rather than run in place, and the inner supplier runs only on the
        // client distribution, so client-only ClientAdminData is touched only there.
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    ClientAdminData.optimization = msg;
                    // The revision is bumped after the snapshot is stored, so the counter changes
                    // only once the new value is in place.
                    ClientAdminData.revision++;
                }));
    }
}
