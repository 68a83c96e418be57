/*
 * Keeps a process-wide registry of external territory policies, keyed by provider id, and polls
 * every policy for area overlaps and action vetoes. A policy that throws during an overlap check
 * counts as an overlap. During an action check, it denies only flags that are protected actions or
 * denied for banned players.
 */
package com.zalrono.admin.territory.core.rules;

import com.zalrono.admin.territory.api.ExternalTerritoryPolicy;
import com.zalrono.admin.territory.core.permission.FlagKey;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalPolicies {
    private ExternalPolicies() {}
    private static final Map<String, ExternalTerritoryPolicy> POLICIES = new ConcurrentHashMap<>();
    public static void register(String providerId, ExternalTerritoryPolicy policy) {
        // Ids must be 1 to 64 lowercase letters, digits, underscores, dots, colons or hyphens; an
        // existing id is replaced.
        if (providerId == null || !providerId.matches("[a-z0-9_.:-]{1,64}") || policy == null)
            throw new IllegalArgumentException("Invalid territory provider");
        POLICIES.put(providerId, policy);
    }
    public static void unregister(String providerId) { if (providerId != null) POLICIES.remove(providerId); }
    public static boolean overlaps(String world, int x0, int z0, int x1, int z1) {
        for (var policy : POLICIES.values()) {
            try { if (policy.overlaps(world, x0, z0, x1, z1)) return true; } catch (RuntimeException e) { return true; }
        }
        return false;
    }
    public static boolean denies(UUID player, FlagKey flag, String world, int x, int y, int z) {
        if (flag == FlagKey.DAMAGE_IMMUNE) return false;
        for (var policy : POLICIES.values()) {
            try {
                // Only an explicit FALSE denies; TRUE or null leaves the action to the other
                // policies.
                if (Boolean.FALSE.equals(policy.permits(player, world, flag.name(), x, y, z))) return true;
            } catch (RuntimeException e) {
                if (flag.protectedAction || flag.deniedForBanned()) return true;
            }
        }
        return false;
    }
}
