package com.zalrono.admin.territory.core.store;

import com.zalrono.admin.territory.core.region.Region;

import java.util.List;
import java.util.UUID;

/**
 * Read-only view of regions and bypass state used by the {@link
 * com.zalrono.admin.territory.core.rules.RuleResolver}.
 */
public interface RegionStore {
    /**
     * May return regions in any order; the resolver sorts them itself.
     */
    List<Region> regionsAt(String dimension, int x, int y, int z);
    Region byId(UUID id);
    /**
     * Bypass skips all region and external checks except DAMAGE_IMMUNE.
     */
    boolean hasBypass(UUID player);
    /** True when geometry could not be checked. Resolver denies only protected actions. */
    default boolean uncertainGeometry() { return false; }
}
