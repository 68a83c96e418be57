// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk column position (16 x 16 blocks). */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long toLong() { return asLong(x, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos other && x == other.x && z == other.z;
    }

    @Override
    public int hashCode() { return 31 * x + z; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
