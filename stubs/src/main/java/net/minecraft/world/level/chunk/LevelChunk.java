// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A loaded chunk of a level. The blocks live in the level; the chunk sees the block entities of
 * its column.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities;

    public LevelChunk(Level level, ChunkPos pos, Map<BlockPos, BlockEntity> blockEntities) {
        super(pos);
        this.level = level;
        this.blockEntities = blockEntities;
    }

    public Level getLevel() { return level; }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // This is a read-only view here, whereas Minecraft returns the chunk's own map.
        return Collections.unmodifiableMap(blockEntities);
    }

    @Override
    public String toString() { return "LevelChunk" + chunkPos; }
}
