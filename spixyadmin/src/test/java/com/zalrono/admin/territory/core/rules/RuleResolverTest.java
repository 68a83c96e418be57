/*
 * Tests how RuleResolver reaches ALLOW or DENY for a player, a flag and a block position, using an
 * in-memory RegionStore and a config supplier. region() builds a cube from the origin with only
 * the PUBLIC BREAK_BLOCKS state set, and adds it to the store. Every query is at (0,0,0) in the
 * overworld, which each such cube contains until its bounds are moved. The tests cover the order
 * among overlapping regions, the order inside one region, the checks that come before any region,
 * and the config defaults used when no region decides.
 */
package com.zalrono.admin.territory.core.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.api.ExternalTerritoryPolicy;
import com.zalrono.admin.territory.core.config.ClaimConfig;
import com.zalrono.admin.territory.core.config.ClaimMode;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.core.store.RegionStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RuleResolverTest extends HostTestBase {
    private static final String OW = "minecraft:overworld";
    private static final UUID PLAYER = UUID.randomUUID();
    /**
     * A PlayerRef lambda that always returns PLAYER, the only player that is queried.
     */
    private static final PlayerRef REF = () -> PLAYER;

    /**
     * The regions, the bypass set and the uncertain flag are read at each call. Tests clear and
     * refill them between cases without needing a new Store.
     */
    private static final class Store implements RegionStore {
        final List<Region> regions = new ArrayList<>();
        final Set<UUID> bypass = new HashSet<>();
        boolean uncertain;

        @Override
        public List<Region> regionsAt(String dimension, int x, int y, int z) {
            return regions.stream().filter(r -> r.dimension().equals(dimension) && r.contains(x, y, z)).toList();
        }

        @Override
        public Region byId(UUID id) {
            // Returns null when no region has the id.
            return regions.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
        }

        @Override
        public boolean hasBypass(UUID player) {
            return bypass.contains(player);
        }

        @Override
        public boolean uncertainGeometry() {
            return uncertain;
        }
    }

    /** A region whose PUBLIC role has the given state for BREAK_BLOCKS (everything else INHERIT). */
    private static Region region(Store store, int size, int priority, FlagState breakBlocks) {
        // Each role gets an empty map, so every other role and flag pair has no entry.
        EnumMap<Role, EnumMap<FlagKey, FlagState>> flags = new EnumMap<>(Role.class);
        for (Role r : Role.values()) flags.put(r, new EnumMap<>(FlagKey.class));
        flags.get(Role.PUBLIC).put(FlagKey.BREAK_BLOCKS, breakBlocks);
        // The owner is random, so PLAYER is never the owner, and the PUBLIC entry is the one that
        // applies to PLAYER in these tests.
        Region r = new Region(UUID.randomUUID(), "r", OW, new Cuboid(0, 0, 0, size, size, size), RegionType.PLAYER,
                UUID.randomUUID(), priority, flags);
        store.regions.add(r);
        return r;
    }

    private static Decision breakAt(Store store, ClaimConfig config) {
        // A new resolver is built for each query, with a supplier that returns the given config.
        return new RuleResolver(store, () -> config).resolve(REF, FlagKey.BREAK_BLOCKS, OW, 0, 0, 0);
    }

    private static Decision resolve(Store store, FlagKey flag) {
        return new RuleResolver(store, () -> ClaimConfig.DEFAULT).resolve(REF, flag, OW, 0, 0, 0);
    }

    @Test
    void regionsAreAskedByPriorityThenVolumeThenDepthThenAge() {
        Store store = new Store();
        // The higher priority (5) wins. The ALLOW region decides, even though it is the larger of
        // the two.
        region(store, 10, 0, FlagState.DENY);
        region(store, 20, 5, FlagState.ALLOW);
        assertEquals(Decision.ALLOW, breakAt(store, ClaimConfig.DEFAULT));

        store.regions.clear();
        region(store, 20, 0, FlagState.ALLOW);
        // At equal priority, the smaller volume wins. Its DENY decides even though createdAt 0
        // makes it the oldest, so volume comes before age.
        region(store, 10, 0, FlagState.DENY).setCreatedAt(0);
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));

        store.regions.clear();
        region(store, 10, 0, FlagState.ALLOW);
        Region deeper = region(store, 10, 0, FlagState.DENY);
        // At equal priority and size, the nesting depth of 1 wins, again despite being the oldest.
        deeper.setNestingDepth(1);
        deeper.setCreatedAt(0);
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));

        store.regions.clear();
        // With everything else equal, the newer region (2000) wins over the older one (1000).
        region(store, 10, 0, FlagState.ALLOW).setCreatedAt(2000);
        region(store, 10, 0, FlagState.DENY).setCreatedAt(1000);
        assertEquals(Decision.ALLOW, breakAt(store, ClaimConfig.DEFAULT));

        store.regions.clear();
        // The top-priority region answers INHERIT, so the decision passes to the next region,
        // which allows.
        region(store, 10, 5, FlagState.INHERIT);
        region(store, 20, 0, FlagState.ALLOW);
        assertEquals(Decision.ALLOW, breakAt(store, ClaimConfig.DEFAULT));
    }

    @Test
    void banThenOverrideThenRoleThenParentDecideInARegion() {
        Store store = new Store();
        Region child = region(store, 10, 0, FlagState.INHERIT);
        Region parent = region(store, 10, 0, FlagState.ALLOW);
        // The parent is moved off the origin, so it can be reached only through the child's parent
        // link. Without inheritParent, the child's INHERIT ends in DENY.
        parent.setBounds(new Cuboid(50, 0, 50, 60, 10, 60));
        child.setParentId(parent.id());
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));
        child.setInheritParent(true);
        assertEquals(Decision.ALLOW, breakAt(store, ClaimConfig.DEFAULT));
        parent.roleFlags().get(Role.PUBLIC).put(FlagKey.BREAK_BLOCKS, FlagState.INHERIT);
        // The two regions now point at each other as parents, and both have INHERIT. The resolve
        // still returns, with DENY.
        parent.setParentId(child.id());
        parent.setInheritParent(true);
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));

        child.roleFlags().get(Role.PUBLIC).put(FlagKey.BREAK_BLOCKS, FlagState.ALLOW);
        child.overrides().put(PLAYER, new EnumMap<>(FlagKey.class));
        // A per-player override of DENY beats the role's ALLOW. An override of INHERIT falls back
        // to the role.
        child.overrides().get(PLAYER).put(FlagKey.BREAK_BLOCKS, FlagState.DENY);
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));
        child.overrides().get(PLAYER).put(FlagKey.BREAK_BLOCKS, FlagState.INHERIT);
        assertEquals(Decision.ALLOW, breakAt(store, ClaimConfig.DEFAULT));
        child.overrides().get(PLAYER).put(FlagKey.BREAK_BLOCKS, FlagState.ALLOW);
        // A ban beats even an override of ALLOW. It denies entry, but a banned player is still
        // allowed ATTACK_MONSTERS, so a ban does not deny every flag.
        child.banned().add(PLAYER);
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));
        assertEquals(Decision.DENY, resolve(store, FlagKey.ENTER_REGION));
        assertEquals(Decision.ALLOW, resolve(store, FlagKey.ATTACK_MONSTERS));
    }

    @Test
    void bypassUncertainGeometryAndOutsidePoliciesComeBeforeRegions() {
        Store store = new Store();
        region(store, 10, 0, FlagState.DENY);
        store.bypass.add(PLAYER);
        // Bypass allows breaking in a region that denies it, but it still does not give
        // DAMAGE_IMMUNE.
        assertEquals(Decision.ALLOW, breakAt(store, ClaimConfig.DEFAULT));
        assertEquals(Decision.DENY, resolve(store, FlagKey.DAMAGE_IMMUNE));

        store.bypass.clear();
        store.regions.clear();
        region(store, 10, 0, FlagState.ALLOW);
        // While the geometry is uncertain, breaking is denied even in an allowing region. Entering
        // is still allowed.
        store.uncertain = true;
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));
        assertEquals(Decision.ALLOW, resolve(store, FlagKey.ENTER_REGION));

        store.uncertain = false;
        List<String> asked = new ArrayList<>();
        ExternalPolicies.register("rule_test", new ExternalTerritoryPolicy() {
            @Override
            public boolean overlaps(String dimension, int minX, int minZ, int maxX, int maxZ) {
                return false;
            }

            @Override
            public Boolean permits(UUID playerId, String dimension, String action, int x, int y, int z) {
                asked.add(dimension + " " + action);
                return action.equals("BREAK_BLOCKS") ? Boolean.FALSE : null;
            }
        });
        try {
            // The policy's FALSE overrides the region's ALLOW. The list is checked before the
            // ENTER_REGION query, so it holds exactly the one call, with the flag passed by its
            // name.
            assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));
            assertEquals(List.of(OW + " BREAK_BLOCKS"), asked);
            assertEquals(Decision.ALLOW, resolve(store, FlagKey.ENTER_REGION));
        } finally {
            // Unregistering in finally keeps the policy out of later tests, even if an assertion
            // fails.
            ExternalPolicies.unregister("rule_test");
        }
    }

    @Test
    void defaultsDecideWhenNoRegionDoes() {
        Store store = new Store();
        ClaimConfig wild = new ClaimConfig(3, 2500L, ClaimMode.FULL_COLUMN, -64, 320, "minecraft:wooden_axe",
                true, false, true, "#35c8ff", "", true);
        // With no region, DEFAULT allows breaking and the wild config denies it. DAMAGE_IMMUNE is
        // denied with no region at all.
        assertEquals(Decision.ALLOW, breakAt(store, ClaimConfig.DEFAULT));
        assertEquals(Decision.DENY, breakAt(store, wild));
        assertEquals(Decision.DENY, resolve(store, FlagKey.DAMAGE_IMMUNE));

        region(store, 10, 0, FlagState.INHERIT);
        RuleResolver pvp = new RuleResolver(store, () -> wild);
        // Inside a region where everything is INHERIT, breaking is denied even under DEFAULT.
        // ATTACK_PLAYERS is denied under DEFAULT but allowed under the wild config, while
        // USE_ELYTRA is allowed.
        assertEquals(Decision.DENY, breakAt(store, ClaimConfig.DEFAULT));
        assertEquals(Decision.DENY, resolve(store, FlagKey.ATTACK_PLAYERS));
        assertEquals(Decision.ALLOW, pvp.resolve(REF, FlagKey.ATTACK_PLAYERS, OW, 0, 0, 0));
        assertEquals(Decision.ALLOW, resolve(store, FlagKey.USE_ELYTRA));

        store.regions.get(0).roleFlags().get(Role.PUBLIC).put(FlagKey.DAMAGE_IMMUNE, FlagState.ALLOW);
        // An allowing DAMAGE_IMMUNE flag does nothing in a PLAYER region. Changing the region's
        // type to SAFEZONE makes it allowed.
        assertEquals(Decision.DENY, resolve(store, FlagKey.DAMAGE_IMMUNE));
        store.regions.get(0).setType(RegionType.SAFEZONE);
        assertEquals(Decision.ALLOW, resolve(store, FlagKey.DAMAGE_IMMUNE));
    }
}
