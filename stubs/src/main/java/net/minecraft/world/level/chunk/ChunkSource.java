// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** The loaded chunks of a level; loading and unloading post ChunkEvent.Load / Unload. */
public class ChunkSource {
    private final Level level;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    /** The chunk, loading it when load is true (else null if not loaded). */
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null || !load) return chunk;
        ChunkPos pos = new ChunkPos(x, z);
        chunk = new LevelChunk(level, pos, level.blockEntitiesIn(pos));
        loaded.put(pos.toLong(), chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        return chunk;
    }

    public boolean hasChunk(int x, int z) {
        return loaded.containsKey(ChunkPos.asLong(x, z));
    }

    public int getLoadedChunksCount() { return loaded.size(); }

    public Iterable<LevelChunk> loadedChunks() { return loaded.values(); }
}
