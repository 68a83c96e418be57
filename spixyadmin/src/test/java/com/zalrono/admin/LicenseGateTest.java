/*
 * Checks through the example host how the licence and Pro flags gate server jobs. Each test joins
 * players, drives chat commands, packets and the O key, then reads back chat lines, client result
 * codes, the open screen and the payloads sent. HostTestBase turns licence and Pro off after each
 * test, so every test starts unlicensed and sets only what it needs. Each test quits the players
 * it joined, because the host keeps its game state across the class.
 */
package com.zalrono.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.screen.AdminScreen;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SClanDetails;
import com.zalrono.admin.platform.net.packet.C2SOptimization;
import com.zalrono.admin.platform.net.packet.S2CLicense;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LicenseGateTest extends HostTestBase {

    @Test
    void withoutALicenceGatedJobsAnswerWithTheirRefusal() throws Exception {
        host.run("join Alice op");
        host.run("join Bob");
        // sent unwraps each payload to its body, so contains compares against a freshly built
        // S2CLicense through its equals.
        assertTrue(sent("Bob").contains(new S2CLicense(false)));
        host.run("cmd Alice heal");
        // Without a licence, heal answers with the unavailable line instead of healing.
        assertEquals(tr("spixyadmin.perk.unavailable"), last("Alice"));
        // A random clan id is enough here: the licence refusal comes back before the clan itself
        // matters.
        assertEquals("license_disabled", clanDetailsError());
        host.run("key O");
        // Unlicensed, the O key opens no screen at all.
        assertNull(host.client.screen);
        host.run("quit Bob");
        host.run("quit Alice");
    }

    @Test
    void withTheLicenceTheSameJobsRun() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice op");
        host.run("join Bob");
        assertTrue(sent("Bob").contains(new S2CLicense(true)));
        // Alice is hurt first so that heal has damage to restore and answers with the healed line.
        host.run("hurt Alice 5");
        host.run("cmd Alice heal");
        assertEquals(tr("spixyadmin.perk.healed"), last("Alice"));
        // With the licence the refusal is gone, and the same random clan id now yields
        // "unavailable".
        assertEquals("unavailable", clanDetailsError());
        host.run("key O");
        assertInstanceOf(AdminScreen.class, host.client.screen);
        host.run("quit Bob");
        host.run("quit Alice");
    }

    @Test
    void aProJobWithTheLicenceButNoProAnswersProRequired() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice op");
        // The licence alone is not enough for a scan; the server answers pro_required.
        Net.toServer(new C2SOptimization(C2SOptimization.Op.SCAN, new UUID(0, 0), 0));
        host.settle();
        assertEquals("pro_required", ClientAdminData.lastResultCode);
        // Turning Pro on lets the same scan request start.
        AdminServerState.setPro(true);
        Net.toServer(new C2SOptimization(C2SOptimization.Op.SCAN, new UUID(0, 0), 0));
        host.settle();
        assertEquals("optimization_scan_started", ClientAdminData.lastResultCode);
        // The scan is stopped so that it does not keep running in the shared host after this test.
        Net.toServer(new C2SOptimization(C2SOptimization.Op.STOP_SCAN, new UUID(0, 0), 0));
        host.run("quit Alice");
    }

    @Test
    void aLicencePastItsExpiryCountsAsNone() throws Exception {
        // now is in epoch seconds, like the third argument here; an end one hour ahead still
        // counts as licensed.
        long now = System.currentTimeMillis() / 1000;
        LicenseGate.set(true, "", now + 3600);
        host.run("join Alice op");
        host.run("cmd Alice heal");
        assertEquals(tr("spixyadmin.perk.healed"), last("Alice"));
        assertTrue(ClientAdminData.serverLicensed());
        // The tick gives the changed licence state time to reach the client before it is checked
        // again.
        host.run("tick 1");

        // One second past the end already counts as no licence, both for heal and, after a tick,
        // on the client.
        LicenseGate.set(true, "", now - 1);
        host.run("cmd Alice heal");
        assertEquals(tr("spixyadmin.perk.unavailable"), last("Alice"));
        host.run("tick 1");
        assertFalse(ClientAdminData.serverLicensed());
        host.run("quit Alice");
    }

    /** What the panel's clan details answer the client's player for a clan. */
    private static String clanDetailsError() {
        UUID clan = UUID.randomUUID();
        Net.toServer(new C2SClanDetails(clan));
        // settle lets the request reach the server and the answer reach ClientAdminData before it
        // is read.
        host.settle();
        return ClientAdminData.clanDetails(clan).error();
    }

    /** The packets the server sent the player (each payload carries one in its body). */
    private static List<Object> sent(String player) {
        // The body is read reflectively from each payload; a payload class without it fails the
        // test with an IllegalStateException.
        return host.player(player).connection.payloads().stream().map(payload -> {
            try {
                Method body = payload.getClass().getDeclaredMethod("body");
                body.setAccessible(true);
                return body.invoke(payload);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).toList();
    }
}
