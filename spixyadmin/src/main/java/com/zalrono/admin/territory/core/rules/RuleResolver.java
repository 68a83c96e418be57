package com.zalrono.admin.territory.core.rules;

import com.zalrono.admin.territory.core.config.ClaimConfig;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.core.store.RegionStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Evaluates whether a player may perform an action at a block/entity position.
 *
 * <h3>Semantics</h3>
 * <ol>
 *   <li><b>Bypass</b> ({@link RegionStore#hasBypass}) allows everything except
 *       {@link FlagKey#DAMAGE_IMMUNE}.</li>
 *   <li><b>Uncertain geometry</b> denies protected actions; any external
 *       policy denial also denies.</li>
 *   <li><b>Regions at the point.</b> Collect every region containing the point
 *       (across all dimensions only the matching dimension counts).</li>
 *   <li><b>Deepest, most specific region decides first.</b> Sorting: highest
 *       {@code priority} first; ties broken by smaller cuboid volume (more
 *       specific); then by greater {@code nestingDepth} (deeper); then by more
 *       recent creation. The first region (in that order) whose answer is a
 *       definite ALLOW/DENY (i.e. flag is not {@link FlagState#INHERIT}) is the
 *       result.</li>
 *   <li><b>Per-region answer:</b> banned role &gt; per-player {@link FlagState}
 *       override &gt; role flag &gt; else, if the region inherits from its
 *       parent, the parent region's answer (recursively) &gt; else INHERIT to
 *       the next less specific region.</li>
 *   <li><b>No region settles it:</b> fall back to the configured defaults.</li>
 * </ol>
 *
 * <p>Pure: takes the region store + config as inputs, no platform calls.</p>
 */
public final class RuleResolver {

    private final RegionStore store;
    private final Supplier<ClaimConfig> config;

    public RuleResolver(RegionStore store, Supplier<ClaimConfig> config) {
        this.store = store;
        this.config = config;
    }

    /** Sort regions so the FIRST element is the most specific / decisive one. */
    static final Comparator<Region> ORDER = (a, b) -> {
        // Higher priority sorts first, so b is compared against a.
        int c = Integer.compare(b.priority(), a.priority());
        if (c != 0) return c;
        // Smaller volume sorts first: a 10x10x10 region (1000) comes before a 100x100x100 region
        // (1000000).
        c = Long.compare(a.bounds().volume(), b.bounds().volume());
        if (c != 0) return c;
        c = Integer.compare(b.nestingDepth(), a.nestingDepth());
        if (c != 0) return c;
        // Newer creation time sorts first as the last tie-breaker.
        return Long.compare(b.createdAt(), a.createdAt());
    };

    /** Full evaluation at a point for a player and a flag. */
    public Decision resolve(PlayerRef player, FlagKey flag,
                            String dimension, int x, int y, int z) {
        // Bypass never grants DAMAGE_IMMUNE, so bypass holders get no damage immunity from it.
        if (flag != FlagKey.DAMAGE_IMMUNE && store.hasBypass(player.uuid())) return Decision.ALLOW;
        // Uncertain geometry fails closed only for protected actions.
        if (store.uncertainGeometry() && flag.protectedAction) return Decision.DENY;
        // External denial is checked before regions, so no region ALLOW can override it.
        if (ExternalPolicies.denies(player.uuid(), flag, dimension, x, y, z))
            return Decision.DENY;

        // Copied into a new list because it is sorted in place and the store's list may not be
        // mutable.
        List<Region> at = new ArrayList<>(store.regionsAt(dimension, x, y, z));
        if (at.isEmpty()) {
            // No region here means wilderness defaults.
            return defaultDecision(flag, false);
        }
        at.sort(ORDER);
        for (Region r : at) {
            // A fresh visited set per region so cycle tracking from one region does not hide
            // another.
            FlagState s = evaluate(r, player.uuid(), flag, new HashSet<>());
            if (s != FlagState.INHERIT) {
                return s == FlagState.ALLOW ? Decision.ALLOW : Decision.DENY;
            }
        }
        // Regions exist but all answered INHERIT, so claim defaults apply rather than wilderness
        // ones.
        return defaultDecision(flag, true);
    }

    /** True if this region (or its inherited parent chain) explicitly allows the flag. */
    public boolean regionAllows(Region r, UUID player, FlagKey flag) {
        return evaluate(r, player, flag, new HashSet<>()) == FlagState.ALLOW;
    }

    /**
     * One region's answer for a player/flag, including inheritance up the
     * parent chain. Returns ALLOW, DENY or INHERIT. {@code visited} guards
     * against cyclical parent references.
     */
    private FlagState evaluate(Region r, UUID player, FlagKey flag, Set<UUID> visited) {
        // A region already seen on this chain yields INHERIT, which ends a parent cycle without
        // recursing forever.
        if (!visited.add(r.id())) return FlagState.INHERIT; // cycle guard
        // Only ADMIN and SAFEZONE regions can grant or deny damage immunity; other types defer.
        if (flag == FlagKey.DAMAGE_IMMUNE && r.type() != RegionType.ADMIN
                && r.type() != RegionType.SAFEZONE) return FlagState.INHERIT;

        Role role = r.roleOf(player);
        if (role == Role.BANNED) {
            // A banned player gets no override or role value; flags that are not deniedForBanned
            // fall through as INHERIT.
            return flag.deniedForBanned() ? FlagState.DENY : FlagState.INHERIT;
        }

        // Per-player override wins over role flag.
        FlagState override = r.override(player, flag);
        // A null or INHERIT override falls back to the role flag.
        if (override != null && override != FlagState.INHERIT) return override;

        FlagState roleVal = r.roleFlag(role, flag);
        if (roleVal == FlagState.INHERIT && r.parentId() != null && r.inheritParent()) {
            Region parent = store.byId(r.parentId());
            // A missing parent leaves the region's own INHERIT as the answer.
            if (parent != null) return evaluate(parent, player, flag, visited);
        }
        return roleVal;
    }

    private Decision defaultDecision(FlagKey flag, boolean insideSomeRegion) {
        ClaimConfig cfg = config.get();
        // Damage immunity defaults to DENY everywhere, inside claims or not.
        if (flag == FlagKey.DAMAGE_IMMUNE) return Decision.DENY;
        if (insideSomeRegion) {
            // Inside a claim but no rule resolved the flag: player-on-player damage
            // follows pvpInClaim; other protected actions are denied.
            if (flag == FlagKey.ATTACK_PLAYERS)
                return cfg.pvpInClaim() ? Decision.ALLOW : Decision.DENY;
            // Unprotected actions are allowed inside claims by default.
            return flag.protectedAction ? Decision.DENY : Decision.ALLOW;
        }
        // Wilderness: only protected actions are gated, and only if configured.
        if (flag.protectedAction && cfg.protectWilderness()) return Decision.DENY;
        return Decision.ALLOW;
    }
}
