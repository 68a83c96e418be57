package com.zalrono.admin.territory.core.region;

public final class BorderWindow {

    private BorderWindow() {}

    public static Cuboid near(Cuboid cuboid, int x, int y, int z) {
        return near(cuboid, x, y, z, 192);
    }

    /** Returns the part of the cuboid to show near a position, vertically clipped for tall cuboids; null when too far. */
    public static Cuboid near(Cuboid cuboid, int x, int y, int z, int range) {
        // Range is clamped to 32..256, so 500 becomes 256 and 10 becomes 32.
        int horizontal = Math.max(32, Math.min(256, range));
        // Distance is zero inside the XZ bounds; long arithmetic keeps extreme ints from
        // overflowing.
        long dx = Math.max(0L, Math.max((long) cuboid.minX() - x, (long) x - cuboid.maxX()));
        long dz = Math.max(0L, Math.max((long) cuboid.minZ() - z, (long) z - cuboid.maxZ()));
        if (dx > horizontal || dz > horizontal) return null;
        // Cuboids up to 64 tall are returned whole.
        if (cuboid.sizeY() <= 64) return cuboid;
        // Window spans y-3 to y+12 clipped to the cuboid, e.g. y=100 gives 97..112.
        int minWindowY = (int) Math.max(cuboid.minY(), (long) y - 3);
        int maxWindowY = (int) Math.min(cuboid.maxY(), (long) y + 12);
        // Empty when the position is far above or below the cuboid.
        if (minWindowY > maxWindowY) return null;
        return new Cuboid(cuboid.minX(), minWindowY, cuboid.minZ(), cuboid.maxX(), maxWindowY, cuboid.maxZ());
    }
}
