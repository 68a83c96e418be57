/*
 * Answers geometry questions about proposed territory bounds against a collection of existing
 * regions, without changing anything. It checks whether a box overlaps another territory in the
 * same dimension, whether a resized parent still encloses its descendants, and whether two areas
 * overlap on X and Z only. Ancestry comes from walking parent ids through the same collection, so
 * a parent missing from it ends the chain.
 */
package com.zalrono.admin.territory.core.validation;

import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Pure geometry predicates for territory bounds. */
public final class TerritoryGeometry {
    private TerritoryGeometry() {}

    /** Return the first overlapping territory other than excludeId, or null. */
    public static Region intersection(Collection<Region> regions, String dimension,
                                      Cuboid proposed, UUID excludeId) {
        for (Region r : regions) {
            // Skips the region being edited and any region in another dimension; a null excludeId
            // matches no id.
            if (r.id().equals(excludeId) || !r.dimension().equals(dimension)) continue;
            // A descendant nests inside the excluded territory by design and does
            // not count as an overlap.
            if (excludeId != null && descendsFrom(regions, r, excludeId)) continue;
            if (r.bounds().intersects(proposed)) return r;
        }
        return null;
    }

    /** Every descendant must remain inside the parent's new bounds. */
    public static boolean childrenFit(Collection<Region> regions, Region parent, Cuboid next) {
        for (Region child : regions) {
            if (!descendsFrom(regions, child, parent.id())) continue;
            Cuboid b = child.bounds();
            // For axis-aligned boxes, testing the two corners is enough: a child spanning X 0..10
            // fits inside 0..20, but one reaching 25 fails.
            if (!next.contains(b.minX(), b.minY(), b.minZ())
                    || !next.contains(b.maxX(), b.maxY(), b.maxZ())) return false;
        }
        return true;
    }

    private static boolean descendsFrom(Collection<Region> regions, Region region, UUID ancestor) {
        Set<UUID> seen = new HashSet<>();
        UUID current = region.parentId();
        // seen stops the walk if parent ids form a cycle; the walk also ends at a null id or an id
        // not present in the collection.
        while (current != null && seen.add(current)) {
            if (current.equals(ancestor)) return true;
            Region parent = null;
            for (Region candidate : regions)
                if (candidate.id().equals(current)) { parent = candidate; break; }
            current = parent == null ? null : parent.parentId();
        }
        return false;
    }

    /** XZ-only intersection test ignoring height; throws on reversed bounds. */
    public static boolean intersectsXZ(Collection<Region> regions, String dimension,
                                       int minX, int minZ, int maxX, int maxZ, UUID excludeId) {
        if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("Reversed territory bounds");
        for (Region r : regions) {
            Cuboid b = r.bounds();
            // Bounds are inclusive, so areas that only share an edge, such as maxX 10 and minX 10,
            // count as intersecting.
            if (!r.id().equals(excludeId) && r.dimension().equals(dimension)
                    && b.minX() <= maxX && b.maxX() >= minX && b.minZ() <= maxZ && b.maxZ() >= minZ)
                return true;
        }
        return false;
    }
}
