/*
 * Checks the ClaimsApi entry points that other mods call, against two regions created once before
 * all tests: Home, owned by Alice with Bob as a member, and Spawn, a safezone. The first test
 * queries overlap and visible regions, then renames, resizes and deletes Home and toggles Bob's
 * bypass, checking both the server store and ClientClaimData. The second test shows that rename
 * and delete refuse to act while the licence gate is closed, and that a bad name is refused even
 * when it is open. Both tests share the static regions and the two joined players.
 */
package com.zalrono.admin.territory.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.core.permission.RoleMatrix;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClaimsApiTest extends HostTestBase {
    private static Region home;
    private static Region spawn;

    @BeforeAll
    static void regions() throws Exception {
        host.run("join Alice");
        host.run("join Bob");
        // Home spans x 1..6 and z 1..6 over the heights -64..319.
        home = Region.player(UUID.randomUUID(), "Home", "minecraft:overworld", new Cuboid(1, -64, 1, 6, 319, 6),
                host.player("Alice").getUUID());
        home.members().put(host.player("Bob").getUUID(), Role.MEMBER);
        spawn = new Region(UUID.randomUUID(), "Spawn", "minecraft:overworld", new Cuboid(20, -64, 20, 30, 319, 30),
                RegionType.SAFEZONE, null, RegionType.SAFEZONE.basePriority, RoleMatrix.defaults());
        // Regions are added on the server thread, which the claim store is used from everywhere in
        // these tests.
        host.server.runAndWait(() -> {
            ClaimStore.get(host.server).add(home);
            ClaimStore.get(host.server).add(spawn);
        });
    }

    @Test
    void otherModsQueryAndAdministerRegions() throws Exception {
        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        MinecraftServer server = host.server;
        UUID alice = host.player("Alice").getUUID();
        UUID bob = host.player("Bob").getUUID();
        // The rectangle 6,6 to 10,10 touches Home's corner at 6,6, so bounds count as inclusive.
        assertTrue(ClaimsApi.intersects(server, "minecraft:overworld", 6, 6, 10, 10));
        // x and z 7..19 lie in the gap between Home, which ends at 6, and Spawn, which starts at
        // 20.
        assertFalse(ClaimsApi.intersects(server, "minecraft:overworld", 7, 7, 19, 19));
        // The same columns in another dimension do not overlap Home.
        assertFalse(ClaimsApi.intersects(server, "minecraft:the_nether", 1, 1, 6, 6));

        List<ClaimsApi.RegionInfo> seen = ClaimsApi.regionsIn(server, Level.OVERWORLD, 0, 0, 40, 40, bob);
        // Each RegionInfo gives id, name, min and max x and z, min and max y, and two trailing
        // ints. The results are sorted by name so the check does not depend on the order regionsIn
        // returns.
        assertEquals(List.of(new ClaimsApi.RegionInfo(home.id(), "Home", 1, 1, 6, 6, -64, 319, 1, 0),
                new ClaimsApi.RegionInfo(spawn.id(), "Spawn", 20, 20, 30, 30, -64, 319, 2, 2)),
                seen.stream().sorted((a, b) -> a.name().compareTo(b.name())).toList());
        // The query 0..1 finds only Home, and Alice, the owner, gets the same access value, 0,
        // that member Bob got.
        assertEquals(0, ClaimsApi.regionsIn(server, Level.OVERWORLD, 0, 0, 1, 1, alice).get(0).access());
        ClaimsApi.AdminRegionInfo listed = ClaimsApi.allRegions(server).stream().filter(r -> r.id().equals(home.id())).findFirst().orElseThrow();
        assertEquals("Alice", listed.ownerName());
        assertEquals(alice, listed.owner());

        // The name " Base " is stored trimmed as "Base". The settle lets the changed region reach
        // the client.
        host.server.runAndWait(() -> assertTrue(ClaimsApi.adminRenameRegion(server, home.id(), " Base ")));
        host.settle();
        assertEquals("Base", home.name());
        assertEquals("Base", ClientClaimData.region(home.id()).name);

        // Alice's wand selection is set with the wooden axe: V enters claim mode, and the left and
        // right clicks mark the corners 0,0,0 and 5,0,5.
        host.run("hold Alice minecraft:wooden_axe");
        host.run("key V");
        host.run("tick 1");
        host.run("left Alice 0 0 0");
        host.run("right Alice 5 0 5");
        host.server.runAndWait(() -> assertTrue(ClaimsApi.adminResizeRegionFromSelection(server, alice, home.id())));
        // The resize takes x and z from the two corners but keeps the region's full height,
        // -64..319.
        assertEquals(new Cuboid(0, -64, 0, 5, 319, 5), home.bounds());

        // toggleBypass returns the new state: on after the first call, off after the second.
        assertTrue(ClaimsApi.toggleBypass(server, bob));
        assertTrue(ClaimsApi.isBypass(server, bob));
        assertFalse(ClaimsApi.toggleBypass(server, bob));

        // Deletion removes Home from the server store and, once settled, from the client.
        host.server.runAndWait(() -> assertTrue(ClaimsApi.adminDeleteRegion(server, home.id())));
        host.settle();
        assertFalse(ClaimStore.get(server).all().contains(home));
        assertNull(ClientClaimData.region(home.id()));
    }

    @Test
    void adminRenameAndDeleteNeedTheLicence() {
        MinecraftServer server = host.server;
        host.server.runAndWait(() -> {
            // These calls run before the licence gate is opened in this test, and neither changes
            // Spawn.
            assertFalse(ClaimsApi.adminRenameRegion(server, spawn.id(), "Hub"));
            assertFalse(ClaimsApi.adminDeleteRegion(server, spawn.id()));
        });
        assertEquals("Spawn", spawn.name());
        assertTrue(ClaimStore.get(server).all().contains(spawn));

        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        // With the licence and pro both set, the name "Hub!" is still refused.
        host.server.runAndWait(() -> assertFalse(ClaimsApi.adminRenameRegion(server, spawn.id(), "Hub!")));
        assertEquals("Spawn", spawn.name());
    }
}
