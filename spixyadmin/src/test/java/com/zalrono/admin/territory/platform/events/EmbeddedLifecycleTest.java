/*
 * Checks that this mod's claims and regions from the separate claims mod behind
 * com.zalrono.claims.api.ClaimsApi refuse to overlap each other. The test turns on the licence
 * gate and the pro state, joins Alice with an axe, and uses the region command to place an outside
 * region at x and z 3..5. An area at 1..4 overlaps that region, and the create request is refused
 * with no stored claim. A second area at 0..2 sits beside it and is created. Afterwards, ClaimsApi
 * refuses a region touching the new claim and accepts one clear of both.
 */
package com.zalrono.admin.territory.platform.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.platform.net.Net;
import com.zalrono.admin.territory.platform.net.packet.C2SCreateRegion;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import org.junit.jupiter.api.Test;

/** The standalone claims mod (stand-in) is linked on server start. */
class EmbeddedLifecycleTest extends HostTestBase {

    private static void mark(int x1, int z1, int x2, int z2) throws Exception {
        // Presses BACKSPACE and ticks once before each pair of corners. The selection mode itself
        // was entered once by the V key in the test.
        host.run("key BACKSPACE");
        host.run("tick 1");
        host.run("left Alice " + x1 + " 0 " + z1);
        host.run("right Alice " + x2 + " 0 " + z2);
    }

    @Test
    void claimOverlappingTheStandaloneModsRegionIsRefusedAndOneBesideItCreated() throws Exception {
        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        host.run("join Alice");
        host.run("hold Alice minecraft:wooden_axe");
        host.run("key V");
        host.run("tick 1");
        host.run("region minecraft:overworld 3 3 5 5");

        mark(1, 1, 4, 4);
        // The client flags the overlap on the selection before the panel opens, and the panel
        // shows it as text.
        assertTrue(ClientClaimData.selection().externalOverlap);
        openPanel();
        assertNotNull(host.client.renderFrame(0, 0).find("The area overlaps a claim from another mod."));
        // The create request goes straight to the server, skipping the panel, so the
        // external_overlap code and the empty store show that the server itself refuses it.
        host.client.execute(() -> Net.toServer(new C2SCreateRegion("Home")));
        host.settle();
        assertEquals("external_overlap", ClientClaimData.lastCode());
        assertTrue(ClaimStore.get(host.server).all().isEmpty());
        host.run("close");
        Thread.sleep(150);
        host.client.renderFrame(0, 0);

        mark(0, 0, 2, 2);
        openPanel();
        clickText("Name your region");
        host.run("type Home");
        clickText("Create region");
        assertEquals("created", ClientClaimData.lastCode());
        Region home = ClaimStore.get(host.server).all().iterator().next();
        // maxX 2 confirms that the second area, 0..2, was stored.
        assertEquals(2, home.bounds().maxX());
        // The area -3..0 shares the corner (0,0) with the new claim, so it is refused. The area
        // 7..9 lies beyond both the claim and the outside region at 3..5, so it is accepted.
        assertFalse(com.zalrono.claims.api.ClaimsApi.addRegion(host.server, "minecraft:overworld", -3, -3, 0, 0));
        assertTrue(com.zalrono.claims.api.ClaimsApi.addRegion(host.server, "minecraft:overworld", 7, 7, 9, 9));
    }
}
