/*
 * Handles the Pro-only optimization panel: live tick, heap and GC figures, chunk survey and
 * profiler control, and staff teleports to surveyed chunks and back. Everything returns locked or
 * is cleared while LicenseGate is inactive or the server is not Pro. tick runs the chunk survey
 * and every 100 ticks records cumulative GC time, and snapshot turns the oldest and newest of
 * those samples into GC time over the window. act checks capabilities, applies per-player rate
 * limits, dispatches the request and always replies through result with an S2CResult and a fresh
 * snapshot, except for throttled or denied requests. visit stores the player's position before the
 * first visit so returnToOrigin can restore it.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.optimization.ChunkDensity;
import com.zalrono.admin.core.optimization.JfrCapture;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SOptimization;
import com.zalrono.admin.platform.net.packet.S2COptimization;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.store.AdminStore;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pro-gated live monitoring, scan/profile control and staff-only visits. */
public final class OptimizationService {
    private OptimizationService() {}

    /**
     * Position and facing captured before a visit, with the dimension kept as its id string.
     */
    private record ReturnPoint(String dimension, double x, double y, double z,
                               float yaw, float pitch) {}
    /**
     * at is wall-clock ms of the sample; millis is total collection time of all collectors up to
     * then.
     */
    private record GcSample(long at, long millis) {}

    /**
     * Weak keys let a disconnected player object be collected without an explicit removal here.
     */
    private static final Map<ServerPlayer, ReturnPoint> RETURNS = new WeakHashMap<>();
    /**
     * nanoTime of each actor's last served STATE request.
     */
    private static final Map<ServerPlayer, Long> READS = new WeakHashMap<>();
    /**
     * nanoTime of each actor's last successful teleport or return.
     */
    private static final Map<ServerPlayer, Long> TELEPORTS = new WeakHashMap<>();
    /**
     * Holds up to seven samples taken 100 ticks apart, about a 30 second window at 20 TPS.
     */
    private static final Deque<GcSample> GC = new ArrayDeque<>();

    public static void reset() {
        ModProfiler.reset();
        ChunkSurvey.reset();
        RETURNS.clear();
        READS.clear();
        TELEPORTS.clear();
        GC.clear();
    }

    public static void tick(MinecraftServer server) {
        // Resetting on every gated tick stops any running survey or profile as soon as Pro or the
        // license lapses.
        if (!LicenseGate.active() || !AdminServerState.pro()) {
            ModProfiler.reset();
            ChunkSurvey.reset();
            GC.clear();
            return;
        }
        ChunkSurvey.tick(server);
        if (server.getTickCount() % 100 != 0) return;
        // getCollectionTime reports -1 when unsupported, so it is clamped to 0 before summing.
        long total = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(gc -> Math.max(0, gc.getCollectionTime())).sum();
        GC.addLast(new GcSample(System.currentTimeMillis(), total));
        while (GC.size() > 7) GC.removeFirst();
    }

    public static S2COptimization snapshot(ServerPlayer viewer) {
        if (!LicenseGate.active() || !AdminServerState.pro())
            return S2COptimization.locked();
        var heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        var report = ChunkSurvey.report();
        var profile = ModProfiler.status();
        JfrCapture.Result saved = profile.result();
        // Cumulative totals are subtracted, e.g. oldest 1200 and newest 1500 give 300 ms of GC
        // within the window; with fewer than two samples both are 0.
        long gc = GC.size() < 2 ? 0 : Math.max(0, GC.getLast().millis() - GC.getFirst().millis());
        long gcWindowMillis = GC.size() < 2 ? 0
                : Math.max(0, GC.getLast().at() - GC.getFirst().at());
        return new S2COptimization(true, System.currentTimeMillis(),
                viewer.server.getAverageTickTimeNanos() / 1e6f,
                heap.getUsed(), heap.getMax(), gc, gcWindowMillis,
                ChunkIndex.size(), ChunkSurvey.running(), ChunkSurvey.checked(),
                report != null && report.truncated(),
                report == null ? C2SOptimization.NONE : report.id(),
                report == null ? 0 : report.at(),
                report == null ? List.of() : report.chunks(),
                profile.phase(), profile.elapsed(),
                saved == null ? 0 : saved.samples(),
                saved == null ? 0 : saved.allocatedBytes(),
                saved == null ? List.of() : saved.costs(),
                RETURNS.containsKey(viewer));
    }

    public static void send(ServerPlayer player) {
        // Only clients reporting v10 support receive the packet; others get nothing.
        if (ClientProto.supportsV10(player)) Net.send(player, snapshot(player));
    }

    public static void act(ServerPlayer actor, C2SOptimization request) {
        if (!PanelService.gate(actor, Cap.SERVER_MANAGE)) return;
        if (request.op() == C2SOptimization.Op.STATE) {
            long now = System.nanoTime();
            long last = READS.getOrDefault(actor, 0L);
            // A STATE within 750 ms of the previous served one is dropped with no reply at all.
            if (last != 0 && now - last < 750_000_000L) return;
            READS.put(actor, now);
            send(actor);
            return;
        }
        // Every op besides STATE needs Pro and gets a pro_required result otherwise.
        if (!AdminServerState.pro()) { result(actor, false, "pro_required"); return; }

        boolean ok = true;
        String message = "done";
        switch (request.op()) {
            case SCAN -> {
                ok = ChunkSurvey.start();
                message = ok ? "optimization_scan_started" : "optimization_busy";
            }
            case STOP_SCAN -> ChunkSurvey.cancel();
            case PROFILE -> {
                // Profiling needs operator rights on top of SERVER_MANAGE.
                if (!PanelService.gateOp(actor)) return;
                ok = ModProfiler.start(actor.server);
                message = ok ? "optimization_profile_started" : "optimization_profile_cooldown";
            }
            case STOP_PROFILE -> {
                if (!PanelService.gateOp(actor)) return;
                ModProfiler.stop();
            }
            case TELEPORT, RETURN -> {
                if (!PanelService.gate(actor, Cap.TELEPORT)) return;
                long now = System.nanoTime();
                long last = TELEPORTS.getOrDefault(actor, 0L);
                // The 2 s window counts only from the last successful move, so a failed attempt
                // can be retried at once.
                if (last != 0 && now - last < 2_000_000_000L) {
                    result(actor, false, "slow_down"); return;
                }
                // Frozen, riding or sleeping players are never moved, so a teleport cannot break
                // those states.
                if (AdminStore.get(actor.server).frozenAt(actor.getUUID()) != null
                        || actor.isPassenger() || actor.isSleeping()) {
                    result(actor, false, "optimization_tp_blocked"); return;
                }
                message = request.op() == C2SOptimization.Op.RETURN
                        ? returnToOrigin(actor) : visit(actor, request);
                ok = message.equals("done");
                if (ok) TELEPORTS.put(actor, now);
            }
            default -> {}
        }
        // Only successful actions are written to the admin log, with the request's report id and
        // row.
        if (ok && request.op() != C2SOptimization.Op.STATE) {
            AdminStore.get(actor.server).log(actor.getGameProfile().getName(), "optimization",
                    request.op().name(), request.report() + " / " + request.row());
        }
        result(actor, ok, message);
    }

    private static void result(ServerPlayer player, boolean ok, String message) {
        Net.send(player, new S2CResult(ok, message));
        send(player);
    }

    private static String visit(ServerPlayer player, C2SOptimization request) {
        var report = ChunkSurvey.report();
        // The request must name the current report, a row inside it, and a report no older than
        // 120 s; otherwise it is stale.
        if (report == null || !report.id().equals(request.report())
                || request.row() < 0 || request.row() >= report.chunks().size()
                || System.currentTimeMillis() - report.at() > 120_000L)
            return "optimization_stale";
        ChunkDensity chunk = report.chunks().get(request.row());
        ServerLevel level = level(player.server, chunk.dimension());
        // getChunkNow only checks chunks already loaded, so a visit never forces a chunk load.
        if (level == null || level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null)
            return "optimization_unloaded";
        Vec3 target = safeSpot(player, level, chunk.x(), chunk.z());
        if (target == null) return "optimization_no_safe_spot";
        // putIfAbsent keeps the first origin, so after several visits RETURN goes back to where
        // the player was before the first one.
        RETURNS.putIfAbsent(player, new ReturnPoint(player.level().dimension().location().toString(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        move(player, level, target, player.getYRot(), player.getXRot());
        return "done";
    }

    private static String returnToOrigin(ServerPlayer player) {
        ReturnPoint origin = RETURNS.get(player);
        if (origin == null) return "bad_target";
        ServerLevel level = level(player.server, origin.dimension);
        if (level == null || level.getChunkSource().getChunkNow(
                (int)Math.floor(origin.x) >> 4, (int)Math.floor(origin.z) >> 4) == null)
            return "optimization_unloaded";
        Vec3 spot = new Vec3(origin.x, origin.y, origin.z);
        if (!clear(player, level, spot)) return "optimization_no_safe_spot";
        move(player, level, spot, origin.yaw, origin.pitch);
        // Removed only after a successful move, so a blocked return can be tried again later.
        RETURNS.remove(player);
        return "done";
    }

    private static ServerLevel level(MinecraftServer server, String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        // Malformed ids make tryParse return null, and an unknown dimension gives a null level;
        // both are treated as unloaded by callers.
        return location == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, location));
    }

    /** Samples a 3x3 grid of surface columns in the chunk for a safe standing spot. */
    public static Vec3 safeSpot(ServerPlayer player, ServerLevel level, int chunkX, int chunkZ) {
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return null;
        // Tries the chunk centre first and then the quarter points, nine columns in all, returning
        // the first that passes.
        for (int ox : new int[]{8, 4, 12}) for (int oz : new int[]{8, 4, 12}) {
            int x = chunkX * 16 + ox, z = chunkZ * 16 + oz;
            // The heightmap gives the first free y above the top solid, non-leaf block, so
            // floor.below() is the block to stand on.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos floor = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(floor.below());
            // The standing block needs a sturdy top face and must not be a block that damages
            // whoever stands on it.
            if (!below.isFaceSturdy(level, floor.below(), Direction.UP)
                    || below.is(Blocks.MAGMA_BLOCK) || below.is(Blocks.CACTUS)
                    || below.is(Blocks.CAMPFIRE) || below.is(Blocks.SOUL_CAMPFIRE)) continue;
            Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
            if (clear(player, level, spot)) return spot;
        }
        return null;
    }

    private static boolean clear(ServerPlayer player, ServerLevel level, Vec3 spot) {
        BlockPos feet = BlockPos.containing(spot);
        // Shifts the player's current box to the target so the checks use the player's real size.
        AABB box = player.getBoundingBox().move(spot.subtract(player.position()));
        // Every chunk under the box plus a one-block margin must be loaded, e.g. minX 15.2 and
        // maxX 15.8 give chunks 0 to 1.
        for (int cx = ((int)Math.floor(box.minX) - 1) >> 4;
                cx <= ((int)Math.floor(box.maxX) + 1) >> 4; cx++) {
            for (int cz = ((int)Math.floor(box.minZ) - 1) >> 4;
                    cz <= ((int)Math.floor(box.maxZ) + 1) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        // The head block must be inside world height, the feet inside the border, both blocks free
        // of fluid and fire, and the box free of collisions.
        return level.isInWorldBounds(feet.above())
                && level.getWorldBorder().isWithinBounds(feet)
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(feet.above()).isEmpty()
                && !level.getBlockState(feet).is(BlockTags.FIRE)
                && !level.getBlockState(feet.above()).is(BlockTags.FIRE)
                && level.noCollision(player, box);
    }

    private static void move(ServerPlayer player, ServerLevel level, Vec3 spot,
                             float yaw, float pitch) {
        player.teleportTo(level, spot.x, spot.y, spot.z, yaw, pitch);
        // Fall distance and velocity are cleared so momentum or a pending fall from before the
        // move does not carry over to the landing.
        player.fallDistance = 0;
        player.setDeltaMovement(Vec3.ZERO);
    }
}
