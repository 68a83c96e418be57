/*
 * An inclusive block box used as region bounds, with containment and overlap tests, size measures
 * and the chunk columns its XZ footprint covers. Sizes are computed in long so spans near int
 * limits do not wrap, and products saturate at Long.MAX_VALUE.
 */
package com.zalrono.admin.territory.core.region;

import java.util.ArrayList;
import java.util.List;

/** Full X/Y/Z bounds. No implicit Y expansion. */
public record Cuboid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** Upper bound on chunk buckets a cuboid may span (256x256 chunks). */
    public static final long MAX_CHUNK_BUCKETS = 65_536L;

    public Cuboid {
        // Bounds are inclusive, so min equal to max is a box one block wide. fromPoints and
        // fullColumn sort their inputs to pass this check.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Cuboid min must be <= max");
        }
    }

    public static Cuboid fromPoints(int ax, int ay, int az, int bx, int by, int bz) {
        return new Cuboid(
                Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz),
                Math.max(ax, bx), Math.max(ay, by), Math.max(az, bz));
    }

    /** Vertical column between minY and maxY over the given XZ footprint. */
    public static Cuboid fullColumn(int x1, int z1, int x2, int z2, int minY, int maxY) {
        return new Cuboid(Math.min(x1, x2), Math.min(minY, maxY), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(minY, maxY), Math.max(z1, z2));
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Both ends are inclusive, so boxes that share one layer of blocks intersect. Example: maxX 10
     * against other.minX 10.
     */
    public boolean intersects(Cuboid other) {
        return minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    /**
     * The cast comes before the subtraction. Example: minX Integer.MIN_VALUE and maxX
     * Integer.MAX_VALUE give 2^32 rather than wrapping.
     */
    public long sizeX() { return maxX - (long) minX + 1; }
    public long sizeY() { return maxY - (long) minY + 1; }
    public long sizeZ() { return maxZ - (long) minZ + 1; }
    public long footprint() { return saturatedProduct(sizeX(), sizeZ()); }
    public long volume() { return saturatedProduct(footprint(), sizeY()); }

    private static long saturatedProduct(long left, long right) {
        try {
            return Math.multiplyExact(left, right);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /** Number of chunk-grid buckets touched by the XZ footprint. */
    public long chunkBucketCount() {
        // The >> 4 shift floors toward negative infinity, so x -1 falls in chunk -1 and x 15 in
        // chunk 0. Example: X 0..31 and Z -1..0 give 2 * 2 = 4.
        return ((long) (maxX >> 4) - (minX >> 4) + 1L)
                * ((long) (maxZ >> 4) - (minZ >> 4) + 1L);
    }

    public int centerX() { return (int) (((long) minX + maxX) / 2L); }
    public int centerZ() { return (int) (((long) minZ + maxZ) / 2L); }

    public List<Long> chunkBuckets() {
        long count = chunkBucketCount();
        // This is checked before allocating, so the (int) capacity cast and the list size stay
        // bounded.
        if (count > MAX_CHUNK_BUCKETS) throw new IllegalArgumentException("Too many claim chunk buckets");
        List<Long> keys = new ArrayList<>((int) count);
        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) keys.add(chunkKey(cx, cz));
        }
        return keys;
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // The low 32 bits hold chunkX and the high 32 bits hold chunkZ. Masking stops a negative
        // chunkX from sign-extending into the Z half.
        return (chunkX & 0xffffffffL) | ((chunkZ & 0xffffffffL) << 32);
    }
}
