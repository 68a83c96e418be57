/*
 * Tests TerritoryGeometry's overlap and fit checks, Cuboid's chunk and size arithmetic, and
 * BorderWindow's clipping. The overlap fixture is a base cube 0..10, a child inside it, a
 * one-block grandchild inside the child, and a region in another dimension. Bounds are inclusive
 * on both ends, so boxes that share a single block count as overlapping. Passing a region's id to
 * the overlap checks skips that region and its descendants, but not its parent.
 */
package com.zalrono.admin.territory.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.core.region.BorderWindow;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TerritoryGeometryTest extends HostTestBase {
    private static final String OW = "minecraft:overworld";

    private static Region region(String dim, Cuboid box, Region parent) {
        Region r = Region.player(UUID.randomUUID(), "r", dim, box, UUID.randomUUID());
        if (parent != null) r.setParentId(parent.id());
        return r;
    }

    @Test
    void overlapsCountTouchingEdgesInTheSameDimensionAndSkipTheRegionsOwnFamily() {
        Region base = region(OW, new Cuboid(0, 0, 0, 10, 10, 10), null);
        Region child = region(OW, new Cuboid(2, 2, 2, 4, 4, 4), base);
        Region grandchild = region(OW, new Cuboid(3, 3, 3, 3, 3, 3), child);
        Region nether = region("minecraft:the_nether", new Cuboid(20, 0, 20, 30, 10, 30), null);
        List<Region> all = List.of(base, child, grandchild, nether);

        // The box shares only the block (10,10,10) with base, and that counts as an overlap. The
        // box starting at x 11 is one block past base and finds nothing.
        assertSame(base, TerritoryGeometry.intersection(all, OW, new Cuboid(10, 10, 10, 12, 12, 12), null));
        assertNull(TerritoryGeometry.intersection(all, OW, new Cuboid(11, 0, 0, 12, 10, 10), null));
        // These are the nether region's coordinates, but the query is in the overworld, so there
        // is no match.
        assertNull(TerritoryGeometry.intersection(all, OW, new Cuboid(20, 0, 20, 30, 10, 30), null));
        // Skipping base also skips the child and grandchild inside it. Skipping the child still
        // finds base, which contains (3,3,3).
        assertNull(TerritoryGeometry.intersection(all, OW, new Cuboid(0, 0, 0, 10, 10, 10), base.id()));
        assertSame(base, TerritoryGeometry.intersection(all, OW, new Cuboid(3, 3, 3, 3, 3, 3), child.id()));

        assertTrue(TerritoryGeometry.childrenFit(all, base, new Cuboid(2, 2, 2, 4, 4, 4)));
        // Base cut down to x 3..10 would no longer hold the child, which starts at x 2. The child
        // cut down to the one block (2,2,2) would lose the grandchild at (3,3,3).
        assertFalse(TerritoryGeometry.childrenFit(all, base, new Cuboid(3, 0, 0, 10, 10, 10)));
        assertFalse(TerritoryGeometry.childrenFit(all, child, new Cuboid(2, 2, 2, 2, 2, 2)));

        assertTrue(TerritoryGeometry.intersectsXZ(all, OW, 10, 10, 12, 12, null));
        // intersectsXZ ignores height. A region at y 100..101 still covers the column (0,0).
        assertTrue(TerritoryGeometry.intersectsXZ(List.of(region(OW, new Cuboid(0, 100, 0, 1, 101, 1), null)), OW, 0, 0, 0, 0, null));
        assertFalse(TerritoryGeometry.intersectsXZ(all, OW, 11, 11, 19, 19, null));
        assertFalse(TerritoryGeometry.intersectsXZ(List.of(base), OW, 0, 0, 1, 1, base.id()));
        // A minX of 5 above a maxX of 4 is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> TerritoryGeometry.intersectsXZ(all, OW, 5, 0, 4, 0, null));
    }

    @Test
    void chunkCountAndSizesHoldAtNegativeAndExtremeBounds() {
        // x -1..16 covers chunks -1, 0 and 1, because -1 belongs to chunk -1 and 16 to chunk 1.
        // That gives 3. The box -16..-1 lies entirely in chunk -1 on both axes.
        assertEquals(3, new Cuboid(-1, 0, 0, 16, 0, 0).chunkBucketCount());
        assertEquals(1, new Cuboid(-16, 0, -16, -1, 0, -1).chunkBucketCount());
        Cuboid huge = new Cuboid(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // The full int range is 2^32 blocks wide, which fits only in a long. The volume, 2^96,
        // does not fit, so it is capped at Long.MAX_VALUE. Listing that many chunk buckets is
        // refused with an exception.
        assertEquals(1L << 32, huge.sizeX());
        assertEquals(Long.MAX_VALUE, huge.volume());
        assertThrows(IllegalArgumentException.class, huge::chunkBuckets);
    }

    @Test
    void borderWindowShowsNearbyRegionsAndClipsTallOnes() {
        Cuboid low = new Cuboid(0, 60, 0, 9, 70, 9);
        // A box near enough is returned unchanged, and one too far gives null. The larger last
        // argument (500) lets the box show from x 265, but not from x 300.
        assertSame(low, BorderWindow.near(low, 41, 0, 5, 10));
        assertNull(BorderWindow.near(low, 42, 0, 5, 10));
        assertNull(BorderWindow.near(low, 300, 0, 5, 500));
        assertSame(low, BorderWindow.near(low, 265, 0, 5, 500));

        Cuboid column = new Cuboid(0, -64, 0, 9, 319, 9);
        // A tall column is cut to a slice near the given height: 97..112 around height 100, and
        // 310..319 at 313, where it is stopped by the column's top at 319. At height 400 nothing
        // is returned.
        assertEquals(new Cuboid(0, 97, 0, 9, 112, 9), BorderWindow.near(column, 5, 100, 5, 192));
        assertEquals(new Cuboid(0, 310, 0, 9, 319, 9), BorderWindow.near(column, 5, 313, 5, 192));
        assertNull(BorderWindow.near(column, 5, 400, 5, 192));
    }
}
