/*
 * Serves the server-performance panel. send builds a snapshot of the cleanup policy, the cleanup
 * run status, the current view and simulation distances and the average tick time. act authorizes
 * one requested operation, applies it and answers through reply, which sends a result and then a
 * fresh snapshot. The static fields hold the distances that were in effect before the first
 * change, so that RESET_DISTANCES, tick and restore can put them back. They also hold the time of
 * the last distance change, which enforces a five-second cooldown shared by all staff.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.cleanup.CleanupPolicy;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SPerformance;
import com.zalrono.admin.platform.net.packet.S2CPerformance;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.store.AdminStore;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** V9 server performance panel: persisted cleanup policy plus guarded Pro-only distance tuning. */
public final class PerformanceService {
    private PerformanceService() {}

    /**
     * -1 means no distances are captured. Only the first DISTANCES change fills these, so after
     * several changes a restore still returns to the values from before the first one.
     */
    private static int originalView = -1;
    private static int originalSimulation = -1;
    /**
     * System.nanoTime of the last accepted distance change. 0 means none yet, and that skips the
     * cooldown check.
     */
    private static long lastDistanceChange;

    /** Forget in-memory distance restore state. */
    public static void reset() {
        // Only the memory is dropped and the server's distances are not touched, so whatever
        // distances are active now will not be restored later.
        originalView = originalSimulation = -1;
        lastDistanceChange = 0L;
    }

    public static void send(ServerPlayer staff) {
        // Players whose client does not pass the V9 check get no snapshot.
        if (!ClientProto.supportsV9(staff)) return;
        MinecraftServer server = staff.server;
        // Without pro, the client is shown CleanupPolicy.DEFAULT instead of the stored policy.
        CleanupPolicy policy = AdminServerState.pro() ? AdminStore.get(server).cleanupPolicy() : CleanupPolicy.DEFAULT;
        CleanupService.Status status = CleanupService.status();
        // The tick time goes from nanoseconds to float milliseconds, for example 50_000_000 ns /
        // 1_000_000F = 50.0. The originalView >= 0 flag tells the client whether a restore is
        // pending.
        Net.send(staff, new S2CPerformance(AdminServerState.pro(),
                policy.speed(), policy.minAgeSec(), policy.protectValuables(),
                status.running(), status.preview(), status.cancelled(), status.checked(), status.items(),
                status.mobs(), status.elapsedMs(), server.getPlayerList().getViewDistance(),
                server.getPlayerList().getSimulationDistance(), originalView >= 0,
                server.getAverageTickTimeNanos() / 1_000_000F));
    }

    public static void act(ServerPlayer staff, C2SPerformance packet) {
        // Every op needs SERVER_MANAGE. The distance and policy ops listed next also need gateOp,
        // while PREVIEW_ITEMS and CANCEL need only the capability.
        if (!PanelService.gate(staff, Cap.SERVER_MANAGE)) return;
        if ((packet.op() == C2SPerformance.Op.DISTANCES || packet.op() == C2SPerformance.Op.RESET_DISTANCES
                || packet.op() == C2SPerformance.Op.SPEED || packet.op() == C2SPerformance.Op.MIN_AGE
                || packet.op() == C2SPerformance.Op.PROTECT) && !PanelService.gateOp(staff)) return;
        // CANCEL is the one op allowed without pro, so a running cleanup can still be stopped.
        if (packet.op() != C2SPerformance.Op.CANCEL && !AdminServerState.pro()) {
            reply(staff, false, "pro_required");
            return;
        }
        MinecraftServer server = staff.server;
        AdminStore store = AdminStore.get(server);
        String name = staff.getGameProfile().getName();
        CleanupPolicy current = store.cleanupPolicy();
        switch (packet.op()) {
            // Policy edits are refused while a cleanup runs, and the busy reply leaves the stored
            // policy unchanged.
            case SPEED, MIN_AGE, PROTECT -> {
                if (CleanupService.running()) {
                    reply(staff, false, "cleanup_busy");
                    return;
                }
                // Each op replaces one field and copies the other two from the current policy.
                // PROTECT reads any nonzero first value as true.
                CleanupPolicy next = switch (packet.op()) {
                    case SPEED -> new CleanupPolicy(packet.first(), current.minAgeSec(), current.protectValuables());
                    case MIN_AGE -> new CleanupPolicy(current.speed(), packet.first(), current.protectValuables());
                    default -> new CleanupPolicy(current.speed(), current.minAgeSec(), packet.first() != 0);
                };
                store.setCleanupPolicy(next);
                store.log(name, "cleanup_policy", packet.op().name(), next.toString());
            }
            case PREVIEW_ITEMS -> {
                // A false result from start is reported as cleanup_busy. This case returns early,
                // so the generic "done" reply is not sent.
                boolean started = CleanupService.start(server, true, false, true, false, name);
                reply(staff, started, started ? "cleanup_preview_started" : "cleanup_busy");
                return;
            }
            case CANCEL -> CleanupService.cancel(server, name);
            case DISTANCES, RESET_DISTANCES -> {
                long now = System.nanoTime();
                // The cooldown is global because the field is static. For example, a change 3
                // seconds after the last one (3_000_000_000 < 5_000_000_000) is rejected for any
                // staff member.
                if (lastDistanceChange != 0L && now - lastDistanceChange < 5_000_000_000L) {
                    reply(staff, false, "performance_cooldown");
                    return;
                }
                if (packet.op() == C2SPerformance.Op.RESET_DISTANCES) {
                    // If nothing was captured, restore does nothing, yet the request still starts
                    // the cooldown and is logged.
                    restore(server);
                } else {
                    // Accepted ranges are view 2..32 and simulation 2..view. For example, view 10
                    // with simulation 12 is rejected as bad_target.
                    if (packet.first() < 2 || packet.first() > 32 || packet.second() < 2
                            || packet.second() > packet.first()) {
                        reply(staff, false, "bad_target");
                        return;
                    }
                    if (originalView < 0) {
                        originalView = server.getPlayerList().getViewDistance();
                        originalSimulation = server.getPlayerList().getSimulationDistance();
                    }
                    server.getPlayerList().setViewDistance(packet.first());
                    server.getPlayerList().setSimulationDistance(packet.second());
                }
                // The log reads the distances back from the server, so it records the values
                // actually in effect.
                lastDistanceChange = now;
                store.log(name, "server_distances", packet.op().name(),
                        "view=" + server.getPlayerList().getViewDistance()
                                + ", simulation=" + server.getPlayerList().getSimulationDistance());
            }
            default -> {
            }
        }
        reply(staff, true, "done");
    }

    public static void tick(MinecraftServer server) {
        // Once the license or pro status is lost, captured distances are put back. restore resets
        // originalView, so this fires once per capture.
        if ((!LicenseGate.isLicensed() || !AdminServerState.pro()) && originalView >= 0) restore(server);
    }

    private static void restore(MinecraftServer server) {
        // Without a capture there is nothing to put back, and the server keeps its current
        // distances.
        if (originalView < 0) return;
        server.getPlayerList().setViewDistance(originalView);
        server.getPlayerList().setSimulationDistance(originalSimulation);
        originalView = originalSimulation = -1;
    }

    private static void reply(ServerPlayer staff, boolean ok, String key) {
        Net.send(staff, new S2CResult(ok, key));
        // A snapshot follows every result, success or failure, so the panel refreshes after each
        // request.
        send(staff);
    }
}
