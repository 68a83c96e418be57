/*
 * Tests the mod settings section against a local AdminBackend reached over HTTP, which the mod
 * finds through a config/zalrono.toml written before any test runs. One test edits a setting and
 * saves it, and expects the backend to store the value and the config version to rise by one. The
 * other test changes the config directly on the backend first, so the panel's save is refused with
 * a version conflict. The backend answers asynchronously, so every section open and every save
 * records ClientAdminData.stateAt and then waits, ticking the server, until a newer state arrives.
 */
package com.zalrono.admin.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.backend.AdminBackend;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod settings section against the backend stand-in, found through config/zalrono.toml. */
class AdminScreenConfigsTest extends HostTestBase {
    private static AdminBackend backend;

    @BeforeAll
    static void backendAndAdmin() throws Exception {
        // Port 0 lets the system pick a free port, which backend.port() then reports for the
        // config file.
        backend = new AdminBackend(0, "demo-project", "demo-token");
        backend.start();
        // The directory is created first, because Files.writeString does not create missing parent
        // directories.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "zalrono.toml"), "project_id = \"demo-project\"\nserver_token = \"demo-token\"\n"
                + "api_base = \"http://127.0.0.1:" + backend.port() + "\"\n");
        host.run("join Admin op");
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    @AfterEach
    void closeScreen() throws Exception {
        CompletableFuture.runAsync(() -> host.client.setScreen(null), host.client::execute).get();
    }

    @Test
    void theModsComeFromTheBackendAndASaveRaisesTheVersion() throws Exception {
        openModSettings();
        long version = ClientAdminData.mods.get(0).configVersion();
        assertNotNull(host.client.renderFrame(0, 0).find("Clans  1.0.0"));
        click("Admin  1.13.2", false);
        click("Warnings before a ban", false);
        // A backspace removes the last character of the current value before 5 is typed.
        host.run("key BACKSPACE");
        host.run("type 5");
        // The state time before saving; the wait below ends only once a newer state has reached
        // the client.
        long before = ClientAdminData.stateAt;
        click(Component.translatable("spixyadmin.save").getString(), false);
        waitFor(() -> ClientAdminData.stateAt > before);

        assertEquals(5, backend.config("admin").get("max_warnings").getAsInt());
        assertTrue(ClientAdminData.configSaveResult.ok());
        // A successful save raises the config version by exactly one.
        assertEquals(version + 1, ClientAdminData.mods.get(0).configVersion());
        assertNotNull(host.client.renderFrame(0, 0).find(Component.translatable("spixyadmin.result.saved").getString()));
    }

    @Test
    void aSaveOverAnEditMadeMeanwhileIsRefused() throws Exception {
        openModSettings();
        String other = "{\"project_id\":\"demo-project\",\"server_token\":\"demo-token\",\"mod\":\"admin\",\"config\":{\"welcome_message\":\"Hi\"}}";
        // Posting a config straight to the backend changes the admin config without the panel
        // knowing, so the panel is left holding an older version.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend.port()
                + "/api/mods/v1/server/admin/config")).POST(HttpRequest.BodyPublishers.ofString(other)).build(),
                HttpResponse.BodyHandlers.ofString());
        click("Admin  1.13.2", false);
        click("Welcome message", false);
        host.run("type !");
        long before = ClientAdminData.stateAt;
        click(Component.translatable("spixyadmin.save").getString(), false);
        waitFor(() -> ClientAdminData.stateAt > before);

        assertFalse(ClientAdminData.configSaveResult.ok());
        assertEquals("config_version_conflict", ClientAdminData.configSaveResult.code());
        JsonObject kept = new JsonObject();
        kept.addProperty("welcome_message", "Hi");
        // The backend still holds exactly the config that was posted directly, so the refused save
        // changed nothing.
        assertEquals(kept, backend.config("admin"));
    }

    /** Opens the panel on the mod settings section and waits for the backend's state it asks for. */
    private static void openModSettings() throws Exception {
        LicenseGate.set(true, "");
        host.run("tick 1");
        host.run("key O");
        Thread.sleep(200);
        long before = ClientAdminData.stateAt;
        click(Component.translatable("spixyadmin.admin.section.configs").getString(), false);
        waitFor(() -> ClientAdminData.stateAt > before);
    }

    /** The backend answers on the mod's IO thread; the server hands the answer on during its ticks. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Runs at most 200 rounds of 50 ms, about ten seconds, with a tick after each so the
        // server can pass the answer on.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.run("tick 1");
        }
        // If the condition is still false after the last round, the test fails here.
        assertTrue(done.getAsBoolean(), "no answer from the backend");
    }
}
