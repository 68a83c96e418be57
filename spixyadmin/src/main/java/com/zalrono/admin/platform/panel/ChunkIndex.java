/*
 * Keeps a registry of loaded server-side chunks, fed by chunk load and unload events, so sweeps
 * can walk them a slice at a time. Each chunk gets an increasing sequence key. The TreeMap orders
 * chunks by that key for BoundedSweep, and the identity map finds a chunk's key again on unload.
 * Both maps and the counter are cleared when a server is about to start and after it stops.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.core.cleanup.BoundedSweep;

import java.util.IdentityHashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spixyadmin")
public final class ChunkIndex {
    private ChunkIndex() {}

    /**
     * Keys only grow, so newly loaded chunks sort after all existing ones.
     */
    private static final NavigableMap<Long, LevelChunk> CHUNKS = new TreeMap<>();
    /**
     * Identity lookup matches the exact chunk object, not an equal one.
     */
    private static final IdentityHashMap<LevelChunk, Long> KEYS = new IdentityHashMap<>();
    private static long sequence;

    @SubscribeEvent
    public static void load(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel && event.getChunk() instanceof LevelChunk chunk) {
            // A chunk already present keeps its first key, so a repeated load event adds nothing.
            if (KEYS.containsKey(chunk)) return;
            long key = ++sequence;
            KEYS.put(chunk, key);
            CHUNKS.put(key, chunk);
        }
    }

    @SubscribeEvent
    public static void unload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel && event.getChunk() instanceof LevelChunk chunk) {
            Long key = KEYS.remove(chunk);
            if (key != null) CHUNKS.remove(key);
        }
    }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) { reset(); }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { reset(); }

    /**
     * Static state would otherwise carry over between servers run in the same process.
     */
    private static void reset() {
        CHUNKS.clear();
        KEYS.clear();
        sequence = 0;
    }

    public static BoundedSweep<LevelChunk> sweep() { return new BoundedSweep<>(CHUNKS); }

    public static int size() { return CHUNKS.size(); }
}
