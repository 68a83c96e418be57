/*
 * Checks that a wrong server token comes back to the client as the backend's own refusal. Before
 * the class runs, an AdminBackend is started on port 0 with one token, and config/zalrono.toml is
 * written with a different token and an api_base built from the port the backend reports. The test
 * then opens the admin configs section and polls until the refusal code arrives.
 */
package com.zalrono.admin.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.backend.AdminBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings file is read once per process, so a wrong token gets a test class of its own. */
class AdminServiceTest extends HostTestBase {
    private static AdminBackend backend;

    @BeforeAll
    static void backendWithAnotherToken() throws Exception {
        backend = new AdminBackend(0, "demo-project", "demo-token");
        // The real port is only known once the backend has started, so the config is written after
        // start().
        backend.start();
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "zalrono.toml"), "project_id = \"demo-project\"\nserver_token = \"wrong-token\"\n"
                + "api_base = \"http://127.0.0.1:" + backend.port() + "\"\n");
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    @Test
    void wrongCredentialsGetTheBackendsRefusal() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Admin op");
        host.run("key O");
        clickText(Component.translatable("spixyadmin.admin.section.configs").getString());
        // The loop polls up to 200 times, 50 ms apart and with one tick each, which gives the
        // reply about ten seconds to arrive.
        for (int i = 0; i < 200 && !ClientAdminData.lastResultCode.equals("invalid_token"); i++) {
            Thread.sleep(50);
            host.run("tick 1");
        }
        assertEquals("invalid_token", ClientAdminData.lastResultCode);
        assertFalse(ClientAdminData.lastResultOk);
        // A refused request leaves the mod list empty, and the section shows its empty-state text.
        assertEquals(List.of(), ClientAdminData.mods);
        assertNotNull(host.client.renderFrame(0, 0).find(Component.translatable("spixyadmin.admin.empty").getString()));
    }
}
