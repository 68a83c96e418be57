package com.zalrono.admin.territory.core.store;

import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Spatial bucket index: chunk key -> candidate regions. Lets point queries
 * touch only regions whose bounds may cover that chunk. Not thread-safe.
 */
public final class SpatialIndex {

    // dimension -> (chunk bucket -> region ids touching that bucket)
    private final Map<String, Map<Long, Set<UUID>>> byDim = new HashMap<>();
    // Regions covering too many buckets stay outside the bucket map and are
    // returned for their whole dimension.
    private final Map<String, Set<UUID>> oversized = new HashMap<>();

    /**
     * Clears buckets and oversized sets together so no stale id is left in either.
     */
    public void clear() { byDim.clear(); oversized.clear(); }

    public void add(Region r) {
        // Above 65536 buckets a region is kept per dimension instead, so huge regions don't fill
        // the map with entries.
        if (r.bounds().chunkBucketCount() > Cuboid.MAX_CHUNK_BUCKETS) {
            oversized.computeIfAbsent(r.dimension(), d -> new HashSet<>()).add(r.id());
            return;
        }
        Map<Long, Set<UUID>> dim = byDim.computeIfAbsent(r.dimension(), d -> new HashMap<>());
        for (long b : r.bounds().chunkBuckets()) {
            dim.computeIfAbsent(b, k -> new HashSet<>()).add(r.id());
        }
    }

    public void remove(Region r) {
        // Oversized sets are cleaned first whatever the size, so an id is removed even if it was
        // filed there.
        Set<UUID> over = oversized.get(r.dimension());
        if (over != null) {
            over.remove(r.id());
            if (over.isEmpty()) oversized.remove(r.dimension());
        }
        // Oversized regions have no buckets to clear.
        if (r.bounds().chunkBucketCount() > Cuboid.MAX_CHUNK_BUCKETS) return;
        Map<Long, Set<UUID>> dim = byDim.get(r.dimension());
        if (dim == null) return;
        for (long b : r.bounds().chunkBuckets()) {
            Set<UUID> ids = dim.get(b);
            if (ids != null) {
                ids.remove(r.id());
                // Empty buckets are dropped so the map only holds buckets that still have regions.
                if (ids.isEmpty()) dim.remove(b);
            }
        }
    }

    /**
     * The old region must have the bounds it was added with, or stale bucket entries remain.
     */
    public void update(Region old, Region repl) {
        remove(old);
        add(repl);
    }

    /**
     * Candidate region ids whose buckets cover the chunk containing (x, z).
     * Caller still does the exact {@link Cuboid#contains} check.
     */
    public List<UUID> candidates(String dimension, int x, int z) {
        Map<Long, Set<UUID>> dim = byDim.get(dimension);
        // Oversized regions of the dimension are always candidates; a set merges ids also found in
        // the bucket.
        Set<UUID> out = new HashSet<>(oversized.getOrDefault(dimension, Set.of()));
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = -1 gives chunk -1
        // and x = 17 gives chunk 1.
        Set<UUID> here = dim == null ? null : dim.get(Cuboid.chunkKey(x >> 4, z >> 4));
        if (here != null) out.addAll(here);
        return new ArrayList<>(out);
    }
}
