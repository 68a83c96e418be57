package com.zalrono.admin.core.optimization;

import java.util.Comparator;

/**
 * Object counts of one loaded chunk, in chunk coordinates. Items and mobs are entities too, so
 * they are part of entities and are not added again.
 */
public record ChunkDensity(String dimension, int x, int z, int entities, int items, int mobs,
        int blockEntities, boolean forced) {

    /**
     * Ascending, least dense first, so a bounded min-heap drops the least dense chunk and keeps
     * the densest. Equal counts fall back to entities, then forced, then position, so the order
     * never depends on insertion.
     */
    public static final Comparator<ChunkDensity> ORDER = Comparator
            .comparingInt(ChunkDensity::objects)
            .thenComparingInt(ChunkDensity::entities)
            .thenComparing(ChunkDensity::forced)
            .thenComparing(ChunkDensity::dimension)
            .thenComparingInt(ChunkDensity::x)
            .thenComparingInt(ChunkDensity::z);

    /** Entities plus block entities; 0 means the chunk holds nothing worth listing. */
    public int objects() {
        // This is the first key of ORDER. Items and mobs are already inside entities, so adding
        // them here would count them twice.
        return entities + blockEntities;
    }
}
