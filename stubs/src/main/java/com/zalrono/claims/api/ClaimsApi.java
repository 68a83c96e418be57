// Stand-in for the standalone claims mod (outside program): only the members this mod calls.
package com.zalrono.claims.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Regions of the standalone claims mod, held per server as XZ boxes with inclusive bounds. Other
 * mods register an ExternalTerritoryPolicy; a new region is refused when it overlaps one of ours
 * or what any registered policy reports.
 */
public final class ClaimsApi {
    private ClaimsApi() {}

    private record Region(String dimension, int minX, int minZ, int maxX, int maxZ) {
        boolean overlaps(String dim, int x0, int z0, int x1, int z1) {
            return dimension.equals(dim) && minX <= x1 && x0 <= maxX && minZ <= z1 && z0 <= maxZ;
        }
    }

    private static final Map<MinecraftServer, List<Region>> REGIONS = new WeakHashMap<>();
    private static final Map<String, ExternalTerritoryPolicy> POLICIES = new ConcurrentHashMap<>();

    /**
     * Host input: claims the XZ box (corners in any order) in the dimension, as a player of the
     * claims mod would. False when it overlaps a region of ours or another mod's territory.
     */
    public static boolean addRegion(MinecraftServer server, String dimension, int x1, int z1, int x2, int z2) {
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2), minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        if (intersects(server, dimension, minX, minZ, maxX, maxZ)) return false;
        // Asked outside the lock: a policy may call back into intersects.
        for (ExternalTerritoryPolicy policy : POLICIES.values()) {
            try {
                if (policy.overlaps(dimension, minX, minZ, maxX, maxZ)) return false;
            } catch (RuntimeException e) {
                return false;
            }
        }
        synchronized (REGIONS) {
            List<Region> list = REGIONS.computeIfAbsent(server, s -> new ArrayList<>());
            for (Region r : list) {
                if (r.overlaps(dimension, minX, minZ, maxX, maxZ)) return false;
            }
            list.add(new Region(dimension, minX, minZ, maxX, maxZ));
        }
        return true;
    }

    /** True if one of our regions in the dimension overlaps the XZ box (bounds inclusive). */
    public static boolean intersects(MinecraftServer server, String dimension, int minX, int minZ, int maxX, int maxZ) {
        synchronized (REGIONS) {
            for (Region r : REGIONS.getOrDefault(server, List.of())) {
                if (r.overlaps(dimension, minX, minZ, maxX, maxZ)) return true;
            }
        }
        return false;
    }

    public static void registerExternalTerritoryPolicy(String providerId, ExternalTerritoryPolicy policy) {
        POLICIES.put(providerId, policy);
    }

    public static void unregisterExternalTerritoryPolicy(String providerId) {
        POLICIES.remove(providerId);
    }
}
