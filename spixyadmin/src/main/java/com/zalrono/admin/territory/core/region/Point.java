package com.zalrono.admin.territory.core.region;

/** Block position, used as a region's teleport point. */
public record Point(int x, int y, int z) {}
