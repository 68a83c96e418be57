/*
 * Checks that a support grant naming an unknown signing key is refused. The grant is built as
 * JSON: a payload with type, key id, project, subject and a validity window, plus a signature. It
 * is sent through C2SSupport, and the test then checks that Alice gains no support status and
 * receives no extra payloads.
 */
package com.zalrono.admin.platform.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.zalrono.admin.AdminConfig2;
import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SSupport;

import org.junit.jupiter.api.Test;

class SupportServiceTest extends HostTestBase {

    @Test
    void aGrantSignedWithAnUnknownKeyIsRefused() throws Exception {
        LicenseGate.set(true, "");
        // The project id matches the payload's p field, so the unknown kid is the only thing wrong
        // with the grant.
        AdminConfig2.projectId.set("project-1");
        assertEquals("project-1", AdminConfig2.getProjectId());
        host.run("join Alice");
        // iat and exp are in seconds, so now + 600 makes the grant valid for ten minutes.
        long now = System.currentTimeMillis() / 1000;
        JsonObject payload = new JsonObject();
        payload.addProperty("typ", "zalrono.mod.support");
        payload.addProperty("kid", "unknown-key");
        payload.addProperty("p", "project-1");
        payload.addProperty("sub", "Alice");
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + 600);
        JsonObject grant = new JsonObject();
        grant.add("payload", payload);
        grant.addProperty("signature", "AAAA");
        // The payload count is taken before sending, so the final assertion shows that the refusal
        // sends nothing back to Alice.
        int sent = host.player("Alice").connection.payloads().size();

        Net.toServer(new C2SSupport(grant.toString()));
        host.settle();
        assertFalse(SupportService.isSupport(host.player("Alice")));
        assertEquals(sent, host.player("Alice").connection.payloads().size());
        host.run("quit Alice");
    }
}
