/*
 * Collects server health figures for the admin panel and packages them into an S2CMonitor. tick
 * samples TPS into a 60-entry history every 40 ticks and checks alert thresholds. On slower
 * periods it refreshes cached entity, item, chunk and disk counts, starts a background world-size
 * scan and polls the claims and clans bridges for growth. snapshot combines those cached static
 * fields with live memory, CPU and tick figures, so cached numbers are only as fresh as the last
 * tick that refreshed them. reset clears caches and timers so the next tick repeats all periodic
 * work.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.platform.bridge.ClaimsBridge;
import com.zalrono.admin.platform.bridge.ClansBridge;
import com.zalrono.admin.platform.net.packet.S2CMonitor;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** Server-wide monitor snapshots. */
public final class MonitorService {
    private MonitorService(){}

    /**
     * One sample is pushed per 40-tick pass of tick, so the buffer spans 60 samples before the
     * oldest is dropped.
     */
    public static final int HISTORY = 60; // 60 x 2s = 2min trend

    /**
     * Filled from index 0 up to histCount, then shifted left, so index 0 is always the oldest
     * sample and histCount-1 the newest.
     */
    private static final float[] HIST = new float[HISTORY];
    private static int histCount;

    // cached heavyweight values, refreshed on their own cadence
    private static int entities, items, chunks;
    /**
     * Volatile because the world-size thread writes it while the server thread reads it in
     * snapshot.
     */
    private static volatile int worldMb;
    private static long diskFreeMb;
    /**
     * Long.MIN_VALUE means never run; due treats it as immediately due, so each heavy job runs on
     * the first tick after startup or reset.
     */
    private static long lastHeavy = Long.MIN_VALUE, lastSize = Long.MIN_VALUE, lastBridge = Long.MIN_VALUE;
    /**
     * -1 means no baseline yet, so the first bridge poll only records counts and never reports new
     * claims or clans.
     */
    private static int prevClaims = -1, prevClans = -1;
    /**
     * Set while a world-size thread is running, so a later due scan is skipped instead of starting
     * a second walker.
     */
    private static final AtomicBoolean sizing = new AtomicBoolean();

    /** JDK-variable binding to com.sun.management cpu getters. */
    private static final Object osBean;
    /**
     * Both stay null when the platform bean is not the com.sun.management type, which makes cpu
     * return -1.
     */
    private static final Method cpuProc, cpuSys;
    static {
        Object bean = null;
        Method proc = null, sys = null;
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            // Loaded by name so the class still initialises on runtimes without the
            // com.sun.management module; any failure leaves osBean null.
            Class<?> sun = Class.forName("com.sun.management.OperatingSystemMXBean");
            if (sun.isInstance(os)) {
                bean = os;
                proc = sun.getMethod("getProcessCpuLoad");
                // getCpuLoad is tried first, and getSystemCpuLoad is used only when that method
                // does not exist.
                try { sys = sun.getMethod("getCpuLoad"); }
                catch (NoSuchMethodException missing) { sys = sun.getMethod("getSystemCpuLoad"); }
            }
        } catch (Throwable ignored) { bean = null; }
        // Assigned once here because the fields are final; a missing getProcessCpuLoad also lands
        // in the catch and leaves all three null.
        osBean = bean; cpuProc = proc; cpuSys = sys;
    }

    public static void reset() {
        // The HIST array is not zeroed; histCount 0 is enough because snapshot and pushTps only
        // use entries below it.
        histCount = 0; worldMb = 0; chunks = 0; items = 0; entities = 0; diskFreeMb = 0;
        lastBridge = Long.MIN_VALUE;
        lastSize = Long.MIN_VALUE; lastHeavy = Long.MIN_VALUE;
        prevClans = -1; prevClaims = -1;
    }

    /** Drive the 2s cadence; cheap and heavy work are separated here. */
    public static void tick(MinecraftServer server) {
        // The same tick count drives the 40-tick cadence and the due checks, so periods are
        // counted in server ticks, not wall time.
        long t = server.getTickCount();
        if (t % 40L == 0) { // every 2 s
            pushTps(tps(server));
            alerts(server);
        }
        // Each heavy job stores its own last tick before running, so a job that throws still waits
        // a full period before retrying.
        if (due(t, lastHeavy, 200L)) { lastHeavy = t; countWorld(server); } // every 10 s
        if (due(t, lastSize, 12000L)) { lastSize = t; scanWorldSize(server); } // every 10 min
        if (due(t, lastBridge, 1200L)) { lastBridge = t; pollBridges(server); } // every 60 s
    }

    /**
     * Memory is reported in MiB from the JVM Runtime; CPU values are per-mille or -1, and uptime
     * is tick count divided by 20.
     */
    public static S2CMonitor snapshot(MinecraftServer server) {
        Runtime rt = Runtime.getRuntime();
        int memMax = (int)(rt.maxMemory() / 1048576L);
        int memUsed = (int)((rt.totalMemory() - rt.freeMemory()) / 1048576L);
        byte[] hist = new byte[histCount];
        for (int i = 0; i < histCount; i++) {
            // Stores TPS times ten clamped to 0..200, e.g. 14.26 becomes 143; values above 127 sit
            // in the signed byte as negatives, so readers must take them as unsigned.
            hist[i] = (byte)Math.max(0, Math.min(200, Math.round(HIST[i] * 10f)));
        }
        return new S2CMonitor(tps(server), server.getAverageTickTimeNanos() / 1e6f,
                memUsed, memMax,
                cpu(cpuProc), cpu(cpuSys),
                entities, items, chunks, worldMb, diskFreeMb,
                server.getTickCount() / 20L,
                server.getPlayerList().getPlayerCount(), server.getMaxPlayers(), hist);
    }

    public static float tps(MinecraftServer server) {
        float mspt = server.getAverageTickTimeNanos() / 1e6f;
        // Derives TPS from mean tick time and caps it at 20, e.g. 62.5 ms gives 16 and 10 ms gives
        // 100 capped to 20; the 0.01 floor prevents division by zero.
        return Math.min(20f, 1000f / Math.max(0.01f, mspt));
    }

    static boolean due(long now, long last, long period) {
        // A now smaller than last, such as a tick counter that restarted, counts as due so the job
        // does not stall until the old value is reached again.
        return last == Long.MIN_VALUE || now < last || now - last >= period;
    }

    private static void pushTps(float tps) {
        // Once full, every push copies 59 entries left and writes the newest at the end.
        if (histCount < HISTORY) { HIST[histCount++] = tps; }
        else { System.arraycopy(HIST, 1, HIST, 0, HISTORY - 1); HIST[HISTORY - 1] = tps; }
    }

    /**
     * Returns load in per-mille, e.g. 0.2345 becomes 235; negative, non-numeric or failing
     * results, meaning unavailable, give -1.
     */
    private static int cpu(Method m) {
        if (osBean == null || m == null) return -1;
        try {
            Object v = m.invoke(osBean);
            if (!(v instanceof Number)) return -1;
            double d = ((Number)v).doubleValue();
            if (d < 0) return -1;
            return (int)Math.round(Math.min(1.0, d) * 1000.0);
        } catch (Throwable t) { return -1; }
    }

    private static void countWorld(MinecraftServer server) {
        int c = 0;
        for (ServerLevel lvl : server.getAllLevels()) {
            // Sums loaded chunks over every dimension, so chunks is the server-wide total.
            c += lvl.getChunkSource().getLoadedChunksCount();
        }
        entities = EntityIndex.entities();
        items = EntityIndex.items();
        chunks = c;
        try {
            File root = server.getServerDirectory().toFile();
            // Free space is in MiB on the volume holding the server directory; 0 on failure, which
            // alerts treats as unknown and skips.
            diskFreeMb = root == null ? 0 : root.getUsableSpace() / 1048576L;
        } catch (Throwable t) { diskFreeMb = 0; }
    }

    private static void scanWorldSize(MinecraftServer server) {
        // Only the caller that flips the flag from false to true proceeds; every early exit below
        // must clear it again or scans stop for good.
        if (!sizing.compareAndSet(false, true)) return;
        final Path root;
        try { root = server.getWorldPath(LevelResource.ROOT); }
        catch (Throwable t) { sizing.set(false); return; }
        Thread t = new Thread(() -> {
            long bytes = 0;
            try (Stream<Path> walk = Files.walk(root)) {
                // Unreadable files count as zero bytes so one failure does not abort the whole
                // sum.
                bytes = walk.filter(Files::isRegularFile).mapToLong(p -> {
                    try { return Files.size(p); } catch (Exception x) { return 0; }
                }).sum();
            } catch (Throwable ignored) { /* best effort */ }
            finally {
                // A result of zero, e.g. a failed walk, keeps the previous worldMb instead of
                // reporting an empty world; the flag is cleared in finally so the next scan can
                // start.
                if (bytes > 0) worldMb = (int)Math.min(Integer.MAX_VALUE, bytes / 1048576L);
                sizing.set(false);
            }
        }, "spixyadmin-world-size");
        // Daemon so a long walk never holds the JVM open at shutdown.
        t.setDaemon(true);
        t.start();
    }

    private static void alerts(MinecraftServer server) {
        float tps = tps(server);
        // Below 15 TPS, at most one tps_low note per five minutes via the shared throttle key.
        if (tps < 15f) {
            NotifyService.throttled(server, "tps", 5 * 60_000L, "tps_low",
                    String.format(Locale.ROOT, "%.1f", tps), "");
        }
        int online = server.getPlayerList().getPlayerCount(), max = server.getMaxPlayers();
        // The full threshold is 90% rounded up and at least 1, e.g. max 20 gives 18, max 5 gives 5
        // and max 1 gives 1; max 0 never alerts.
        if (max > 0 && online >= Math.max(1, (int)Math.ceil(max * 0.9))) {
            NotifyService.throttled(server, "full", 10 * 60_000L, "server_full",
                    String.valueOf(online), String.valueOf(max));
        }
        // Fires under 2048 MiB free, at most hourly; 0 is excluded because countWorld uses it for
        // unknown.
        if (diskFreeMb > 0 && diskFreeMb < 2048) {
            NotifyService.throttled(server, "disk", 60 * 60_000L, "disk_low",
                    String.valueOf(diskFreeMb), "");
        }
    }

    /** Optional bridge events are best-effort on a slow heartbeat only. */
    private static void pollBridges(MinecraftServer server) {
        try {
            if (ClaimsBridge.available()) {
                int n = ClaimsBridge.allRegions(server).size();
                // Only growth is reported, as the difference; a drop just lowers the baseline
                // silently.
                if (prevClaims >= 0 && n > prevClaims) {
                    NotifyService.push(server, "new_claim", String.valueOf(n - prevClaims), "");
                }
                prevClaims = n;
            }
            // An exception from the claims bridge skips the clans check for this poll, since both
            // share one try.
            if (ClansBridge.available()) {
                int n = ClansBridge.allClans(server).size();
                if (prevClans >= 0 && n > prevClans) {
                    NotifyService.push(server, "new_clan", String.valueOf(n - prevClans), "");
                }
                prevClans = n;
            }
        } catch (Throwable ignored) { /* optional bridge */ }
    }
}
