/*
 * Checks that the client learns the server's licence state: right after join the flag is set, and
 * each flip of LicenseGate shows on the client after one tick.
 */
package com.zalrono.admin.platform.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;

import org.junit.jupiter.api.Test;

class LicenseEventsTest extends HostTestBase {

    @Test
    void licenceStatusReachesTheClientOnLoginAndOnChange() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        assertTrue(ClientAdminData.serverLicensed());
        host.run("tick 1");

        LicenseGate.set(false, "unlicensed");
        // The change is only asserted after a tick, so the server must notice it during its tick.
        host.run("tick 1");
        assertFalse(ClientAdminData.serverLicensed());

        LicenseGate.set(true, "");
        host.run("tick 1");
        assertTrue(ClientAdminData.serverLicensed());
        host.run("quit Alice");
    }
}
