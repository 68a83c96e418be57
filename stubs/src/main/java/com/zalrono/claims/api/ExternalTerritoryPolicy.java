// Stand-in for the standalone claims mod (outside program): only the members this mod calls.
package com.zalrono.claims.api;

import java.util.UUID;

/** Another mod's territory, registered with the claims mod so claims keep out of it. */
public interface ExternalTerritoryPolicy {
    /** Whether the XZ box (bounds inclusive) overlaps the other mod's territory. */
    boolean overlaps(String dimension, int minX, int minZ, int maxX, int maxZ);

    /** Whether the player may perform the action at the position; null leaves it to others. */
    Boolean permits(UUID playerId, String dimension, String action, int x, int y, int z);
}
