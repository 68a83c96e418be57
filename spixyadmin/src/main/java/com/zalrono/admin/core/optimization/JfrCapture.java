package com.zalrono.admin.core.optimization;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import jdk.jfr.consumer.RecordingFile;

/**
 * One bounded Flight Recorder run on the calling thread, using the JDK's own jdk.jfr API. CPU
 * samples of the owner thread and allocation samples of every thread are charged to mods.
 */
public final class JfrCapture {

    /** Label for stacks without any class of a known mod file; the same label the mod map uses. */
    public static final String SHARED = "shared / JVM";
    /** The client accepts at most 24 cost rows. */
    public static final int MAX_COSTS = 24;
    /** The recording file is overwritten by each run, so at most one stays on disk. */
    public static final String FILE = "mod-profile.jfr";

    private JfrCapture() {
    }

    /**
     * seconds is the recorded time; it is shorter when stop answered true during the recording.
     */
    public record Result(int seconds, int samples, long allocatedBytes, List<ProfileTotals.Cost> costs) {
    }

    /**
     * Records for up to seconds, checking stop every 100 ms, then reads the recording back. phase
     * gets 2 once recording has started and 3 once analysis starts. A stop request ends the
     * recording early and what was recorded is still analysed.
     *
     * @throws UnsupportedOperationException when this JVM has no Flight Recorder
     */
    public static Result capture(long ownerThreadId, Map<String, String> classToMod, int seconds,
            BooleanSupplier stop, IntConsumer phase, Path outDir) throws IOException, InterruptedException {
        // This is checked before anything touches the disk, so a JVM without Flight Recorder
        // leaves no folder behind.
        if (!FlightRecorder.isAvailable()) throw new UnsupportedOperationException("Flight Recorder is not available");
        Files.createDirectories(outDir);
        Path file = outDir.resolve(FILE);
        long elapsed;
        // try-with-resources closes the recording even when the wait is interrupted. The
        // InterruptedException then skips phase 3 and the analysis.
        try (Recording recording = new Recording()) {
            recording.setName("zalrono-admin-profile");
            recording.setToDisk(true);
            // Caps the on-disk size in case of a very busy server; 30 s stays far below it.
            recording.setMaxSize(128L * 1024 * 1024);
            recording.setDestination(file);
            // A 10 ms period gives the owner thread up to about 100 CPU samples per second.
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10)).withStackTrace();
            // Allocation samples are limited to 150 per second. Each sample carries a weight, so
            // the byte totals still estimate all allocation.
            recording.enable("jdk.ObjectAllocationSample").with("throttle", "150/s").withStackTrace();
            long started = System.nanoTime();
            recording.start();
            phase.accept(2);
            // The multiplication is in long: 30 s is 30_000_000_000 ns, which is beyond the int
            // range.
            long limit = Math.max(0, seconds) * 1_000_000_000L;
            while (!stop.getAsBoolean() && System.nanoTime() - started < limit) Thread.sleep(100);
            // Stopping writes the recording to its destination file.
            recording.stop();
            // Read after stop(), so elapsed includes the time spent writing the file.
            elapsed = System.nanoTime() - started;
        }
        // Phase 3 is reported only after the recording is closed and before the file is read.
        phase.accept(3);
        ProfileTotals totals = new ProfileTotals();
        // Events are streamed one at a time, so memory stays bounded by the number of owners.
        try (RecordingFile events = new RecordingFile(file)) {
            while (events.hasMoreEvents()) {
                RecordedEvent event = events.readEvent();
                String type = event.getEventType().getName();
                if (type.equals("jdk.ExecutionSample")) {
                    // Only CPU samples of the owner thread count, while allocation samples below
                    // count for every thread.
                    RecordedThread thread = event.getThread("sampledThread");
                    if (thread != null && thread.getJavaThreadId() == ownerThreadId)
                        totals.sample(owner(event.getStackTrace(), classToMod));
                } else if (type.equals("jdk.ObjectAllocationSample")) {
                    // weight is the bytes allocated since the thread's previous sample.
                    totals.allocated(owner(event.getStackTrace(), classToMod), event.getLong("weight"));
                }
            }
        }
        // Seconds are truncated, so a run stopped after 2.9 s reports 2.
        return new Result((int) (elapsed / 1_000_000_000L), totals.samples(), totals.allocatedBytes(),
                totals.costs(MAX_COSTS));
    }

    /**
     * The topmost frame whose class belongs to a known file decides the owner. Lambda and other
     * hidden classes are looked up by their host class, the part before "$$".
     */
    private static String owner(RecordedStackTrace stack, Map<String, String> classToMod) {
        // An event without a stack trace is charged to SHARED.
        if (stack == null) return SHARED;
        // Frames run from the top of the stack down, so the innermost frame of a known file
        // decides the owner.
        for (RecordedFrame frame : stack.getFrames()) {
            // Native frames and frames without a method have no class to look up.
            if (!frame.isJavaFrame() || frame.getMethod() == null) continue;
            String name = frame.getMethod().getType().getName();
            String mod = classToMod.get(name);
            // For example, com.x.Foo$$Lambda is looked up as com.x.Foo. The hidden > 0 check skips
            // a name that starts with $$.
            int hidden = name.indexOf("$$");
            if (mod == null && hidden > 0) mod = classToMod.get(name.substring(0, hidden));
            if (mod != null) return mod;
        }
        return SHARED;
    }
}
