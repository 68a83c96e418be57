/*
 * Counts entities, items, mobs and block entities per chunk across all loaded dimensions, spread
 * over server ticks, and keeps the twenty densest chunks as a report. start creates a Job, and
 * each call to tick advances one phase. The phases run in order: a sweep over EntityIndex, then a
 * sweep over ChunkIndex, then a reduce pass that turns counts into ChunkDensity values. The
 * finished Report stays readable after the job clears, until reset.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.core.cleanup.BoundedSweep;
import com.zalrono.admin.core.cleanup.CleanupPolicy;
import com.zalrono.admin.core.optimization.ChunkDensity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Time-budgeted, bounded chunk/entity density scan. */
public final class ChunkSurvey {
    /**
     * Non-null only while a survey runs; cancel drops it together with its partial counts.
     */
    private static Job job;
    private static Report report;
    private static long lastStart;

    public record Report(UUID id, long at, int checked, boolean truncated,
                         List<ChunkDensity> chunks) {}

    /**
     * The dimension id is part of the key, so chunks at the same x and z in different dimensions
     * are counted apart.
     */
    private record Key(String dim, int x, int z) {}
    private static final class Count {
        int entities; int items; int mobs; int blocks; boolean forced;
    }

    private static final class Job {
        final BoundedSweep<Entity> entities = EntityIndex.sweep();
        final BoundedSweep<LevelChunk> chunks = ChunkIndex.sweep();
        final Map<Key, Count> counts = new HashMap<>();
        final PriorityQueue<ChunkDensity> top = new PriorityQueue<>(ChunkDensity.ORDER);
        Iterator<Map.Entry<Key, Count>> reducing;
        boolean truncated;

        Count count(Key key) {
            // Once 65,536 chunks have entries, new keys are refused and the report is marked
            // truncated, while chunks already in the map keep counting.
            if (!counts.containsKey(key) && counts.size() >= 65_536) {
                truncated = true;
                return null;
            }
            return counts.computeIfAbsent(key, ignored -> new Count());
        }
    }

    public static boolean start() {
        long now = System.nanoTime();
        // Refuses a start while one runs or within 10 seconds (10,000,000,000 ns) of the previous
        // start; a lastStart of 0 means no earlier start.
        if (job != null || (lastStart != 0L && now - lastStart < 10_000_000_000L)) return false;
        lastStart = now;
        job = new Job();
        return true;
    }

    public static boolean running() { return job != null; }
    public static Report report() { return report; }
    /**
     * While running it sums both sweeps' checked counts; afterwards it returns the stored report's
     * figure.
     */
    public static int checked() { return job == null ? (report == null ? 0 : report.checked())
            : job.entities.checked() + job.chunks.checked(); }
    public static void cancel() { job = null; }
    public static void reset() { cancel(); report = null; lastStart = 0; }

    public static void tick(MinecraftServer server) {
        Job current = job;
        if (current == null) return;
        CleanupPolicy.Budget budget = new CleanupPolicy.Budget(128, 128, 750_000L);
        if (!current.entities.done()) {
            current.entities.tick(budget, System::nanoTime, entity -> {
                // Skips entities that are removed, not in a level of this server, or no longer the
                // entity that level holds under their id.
                if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)
                        || level.getServer() != server || level.getEntity(entity.getId()) != entity) return false;
                ChunkPos chunk = entity.chunkPosition();
                Count count = current.count(new Key(level.dimension().location().toString(), chunk.x, chunk.z));
                if (count != null) {
                    count.entities++;
                    if (entity instanceof ItemEntity) count.items++;
                    if (entity instanceof Mob) count.mobs++;
                }
                return false;
            });
            return;
        }
        if (!current.chunks.done()) {
            current.chunks.tick(budget, System::nanoTime, chunk -> {
                if (!(chunk.getLevel() instanceof ServerLevel level) || level.getServer() != server) return false;
                ChunkPos position = chunk.getPos();
                // Only the chunk the level currently holds at that position is counted, so a stale
                // chunk object from the index is skipped.
                if (level.getChunkSource().getChunkNow(position.x, position.z) != chunk) return false;
                Count count = current.count(new Key(level.dimension().location().toString(), position.x, position.z));
                if (count != null) {
                    // Block entities are assigned rather than added, and a chunk with no entities
                    // still gets an entry here.
                    count.blocks = chunk.getBlockEntities().size();
                    count.forced = level.getForcedChunks().contains(position.toLong());
                }
                return false;
            });
            return;
        }
        // The iterator is kept in the job so the reduce pass resumes where the previous tick
        // stopped.
        if (current.reducing == null) current.reducing = current.counts.entrySet().iterator();
        long sliceStart = System.nanoTime();
        // Each tick handles at most 128 entries or 0.75 ms of work, whichever ends first.
        for (int processed = 0; processed < 128 && current.reducing.hasNext()
                && System.nanoTime() - sliceStart < 750_000L; processed++) {
            Map.Entry<Key, Count> item = current.reducing.next();
            Key key = item.getKey(); Count count = item.getValue();
            ChunkDensity density = new ChunkDensity(key.dim, key.x, key.z, count.entities, count.items,
                    count.mobs, count.blocks, count.forced);
            // Entries whose objects() is zero and that are not forced are dropped.
            if (density.objects() != 0 || density.forced()) {
                current.top.add(density);
                // The queue's head is the smallest entry by ChunkDensity.ORDER, so polling once
                // the queue exceeds 20 keeps the 20 largest.
                if (current.top.size() > 20) current.top.poll();
            }
        }
        if (!current.reducing.hasNext()) {
            ArrayList<ChunkDensity> entries = new ArrayList<>(current.top);
            // Sorting by the reversed order puts the densest chunk first.
            entries.sort(ChunkDensity.ORDER.reversed());
            // checked() runs while job still points to this job, so it sums the two sweeps rather
            // than reading an older report.
            report = new Report(UUID.randomUUID(), System.currentTimeMillis(), checked(),
                    current.truncated, List.copyOf(entries));
            job = null;
        }
    }
    private ChunkSurvey() {}
}
