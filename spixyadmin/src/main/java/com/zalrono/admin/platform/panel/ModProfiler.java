/*
 * Runs one bounded JFR capture on a background thread and exposes its progress through a shared
 * Capture object. start builds a class-name-to-mod map from the loaded mod files and hands it to
 * JfrCapture along with the calling thread's id. The worker writes the phase and the result, and
 * status reads them from any thread. The WORKER flag allows one capture at a time, with a
 * 60-second gap required between starts.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.core.optimization.JfrCapture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

/** Bounded JFR run using the mod classes as the attribution map. */
public final class ModProfiler {
    /**
     * True while a worker thread runs; the worker's finally block clears it whichever way the
     * thread ends.
     */
    private static final AtomicBoolean WORKER = new AtomicBoolean();
    private static volatile Capture current;
    private static long lastStarted;

    private static final class Capture {
        /**
         * This class sets phase 1 at creation, 4 on success, 5 when capture is unsupported, 6 on
         * failure and 7 when stopped; other values come from the JfrCapture callback. The fields
         * are volatile because the worker writes them while status reads them on another thread.
         */
        volatile int phase = 1; volatile long started = System.nanoTime();
        final AtomicBoolean stop = new AtomicBoolean();
        volatile JfrCapture.Result result;
    }

    public record Status(int phase, int elapsed, JfrCapture.Result result) {}

    public static boolean start(MinecraftServer server) {
        long now = System.nanoTime();
        // The plain read rejects early; compareAndSet then claims the flag so two callers cannot
        // both start a worker.
        if (WORKER.get() || (lastStarted != 0 && now - lastStarted < 60_000_000_000L)
                || !WORKER.compareAndSet(false, true)) return false;
        lastStarted = now;
        Capture capture = new Capture();
        current = capture;
        long ownerThread = Thread.currentThread().getId();
        // The mod file list is copied on the calling thread before the worker reads it.
        var modFiles = List.copyOf(ModList.get().getModFiles());
        var output = server.getServerDirectory().resolve("debug/zalrono-admin");
        Thread worker = new Thread(() -> {
            try {
                Map<String, String> classMods = new HashMap<>();
                for (var modFile : modFiles) {
                    if (capture.stop.get()) return;
                    // Mod ids in one file are sorted and joined with " + "; a file with no mods is
                    // labelled "shared / JVM", and labels are cut to 96 characters.
                    String mods = modFile.getMods().stream().map(IModInfo::getModId).sorted()
                            .reduce((a, b) -> a + " + " + b).orElse("shared / JVM");
                    if (mods.length() > 96) mods = mods.substring(0, 96);
                    ModFileScanData scan = modFile.getFile().getScanResult();
                    if (scan == null) continue;
                    for (var data : scan.getClasses()) {
                        // Once 500,000 classes are mapped, no more are added; later files are
                        // still visited but add nothing.
                        if (classMods.size() >= 500_000) break;
                        classMods.put(data.clazz().getClassName(), mods);
                    }
                }
                // When JfrCapture reports phase 2, started is reset so the elapsed time in status
                // counts from that point.
                capture.result = JfrCapture.capture(ownerThread, classMods, 30, capture.stop::get,
                        phase -> { capture.phase = phase; if (phase == 2) capture.started = System.nanoTime(); },
                        output);
                capture.phase = 4;
            } catch (UnsupportedOperationException | NoClassDefFoundError unsupported) {
                capture.phase = 5;
            } catch (Exception | LinkageError ex) {
                capture.phase = 6;
                ZalronoAdmin.LOG.warn("[Zalrono Admin] Local profiler failed: {}", ex.toString());
            } finally {
                // A return on stop during mapping, or an error not caught above, leaves the phase
                // below 4; it then becomes 7 if stop was requested and 6 otherwise.
                if (capture.phase < 4) capture.phase = capture.stop.get() ? 7 : 6;
                WORKER.set(false);
            }
        }, "zalrono-admin-profiler");
        // A daemon thread does not keep the JVM running at shutdown.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    public static void stop() { if (current != null) current.stop.set(true); }
    public static void reset() { stop(); current = null; lastStarted = 0; }
    public static Status status() {
        // Elapsed seconds are measured from started until a result exists, then taken from
        // result.seconds().
        Capture capture = current;
        return capture == null ? new Status(0, 0, null) : new Status(capture.phase,
                capture.result == null ? (int) Math.max(0, (System.nanoTime() - capture.started) / 1_000_000_000L)
                        : capture.result.seconds(), capture.result);
    }
    private ModProfiler() {}
}
