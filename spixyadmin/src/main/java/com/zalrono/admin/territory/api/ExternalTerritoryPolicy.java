package com.zalrono.admin.territory.api;

import java.util.UUID;

/**
 * Lets another mod declare areas it controls and veto or allow actions there.
 */
public interface ExternalTerritoryPolicy {
    /** Whether the given area overlaps the external domain. */
    boolean overlaps(String dimension, int minX, int minZ, int maxX, int maxZ);

    /** Whether the player may perform the action at the given position; may return null. */
    Boolean permits(java.util.UUID playerId, String dimension, String action, int x, int y, int z);
}
