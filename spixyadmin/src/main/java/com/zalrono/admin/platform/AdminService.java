/*
 * Sends admin-panel requests for a player to the admin backend over HTTP and returns the results
 * to that player as packets. Every request runs on one daemon IO thread, and the reply is handed
 * back to the server thread through `server.execute`, where the player is looked up again by UUID
 * before anything is sent. `gate` runs before any work and again at delivery, checking the
 * license, the MOD_CONFIGS capability and the project id and token. A config save posts the config
 * and then fetches the admin state again. The rank and kit pushes build their catalogs on the
 * server thread, then post them from the IO thread. `post` returns null on any exception, and
 * callers turn that into a "network" result.
 */
package com.zalrono.admin.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.AdminConfig2;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.MachineId;
import com.zalrono.admin.platform.kit.KitService;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.S2CConfigSaveResult;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.net.packet.S2CState;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.rank.RankService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Talks to the admin backend for one player. Each request runs off the server
 * thread, then the packet is delivered back to the player on the server thread.
 */
public final class AdminService {
    private AdminService() {}

    /**
     * One client shared by every request, with a 10 second connect timeout; `post` adds a 15
     * second timeout for the whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * A single worker thread, so backend calls run one at a time in the order they were submitted.
     * Because it is a daemon thread, a queued request does not keep the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ZalronoAdmin-IO"); t.setDaemon(true); return t;
    });

    /** Player is still entitled to view/edit configs. */
    private static boolean gate(ServerPlayer player) {
        // The checks run in this order and stop at the first failure, and each failure sends
        // exactly one S2CResult reason. When the license check fails, S2CLicense(false) is sent
        // first so the client also learns the license state.
        if (!LicenseGate.isLicensed()) {
            Net.send(player, new S2CLicense(false));
            Net.send(player, new S2CResult(false, "disabled"));
            return false;
        }
        if (!PanelService.hasCap(player, Cap.MOD_CONFIGS)) {
            Net.send(player, new S2CResult(false, "no_permission"));
            return false;
        }
        // Both values must be non-blank because `baseBody` sends them with every request.
        if (AdminConfig2.getProjectId().isBlank() || AdminConfig2.getServerToken().isBlank()) {
            Net.send(player, new S2CResult(false, "not_configured"));
            return false;
        }
        return true;
    }

    /** Fetch the admin state for this player. */
    public static void requestState(ServerPlayer player) {
        // `gate` has already sent the failure reason to the player.
        if (!gate(player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // Only the UUID is captured, because the player may log out before the response arrives;
        // `deliver` looks the player up again.
        UUID id = player.getUUID();
        IO.execute(() -> {
            String body = post("/api/mods/v1/server/admin/state", baseBody());
            // Passing a null okMsg means the player receives either the state or a "network"
            // failure, with no success message.
            server.execute(() -> deliver(server, id, body, null));
        });
    }

    public static void save(ServerPlayer player, String mod, String configJson) {
        save(player, mod, configJson, null);
    }

    /** Save with an optional expected config version; null sends no version. */
    public static void save(ServerPlayer player, String mod, String configJson, Long expectedVersion) {
        save(player, mod, configJson, expectedVersion, null);
    }

    public static void save(ServerPlayer player, String mod, String configJson, Long expectedVersion, UUID requestId) {
        // A null mod becomes "" so that the request body and every failure packet carry a string.
        String safeMod = mod == null ? "" : mod;
        if (!gate(player)) {
            // `gate` has already sent its S2CResult. These checks repeat it in the same order to
            // choose the reason for the v7 result. For example, a licensed player without
            // MOD_CONFIGS gets "no_permission".
            sendConfigFailure(player, safeMod, !LicenseGate.isLicensed() ? "disabled"
                : (!PanelService.hasCap(player, Cap.MOD_CONFIGS) ? "no_permission" : "not_configured"), requestId);
            return;
        }
        // This runs after `gate`, so a player without permission sees "no_permission" rather than
        // "edit_disabled".
        if (!AdminServerState.config().allowConfigEdit()) {
            Net.send(player, new S2CResult(false, "edit_disabled"));
            sendConfigFailure(player, safeMod, "edit_disabled", requestId);
            return;
        }
        JsonObject cfg;
        try {
            // Only a JSON object is accepted. Malformed text, an array or a primitive throws here
            // and is reported as "bad_config" before any request is made.
            cfg = JsonParser.parseString(configJson).getAsJsonObject();
        } catch (Exception e) {
            Net.send(player, new S2CResult(false, "bad_config"));
            sendConfigFailure(player, safeMod, "bad_config", requestId);
            return;
        }
        MinecraftServer server = player.getServer();
        // With no server the method returns without sending any result packet.
        if (server == null) return;
        UUID id = player.getUUID();
        JsonObject body = baseBody();
        body.addProperty("mod", safeMod);
        body.add("config", cfg);
        // A null version leaves "expected_config_version" out of the body. A value below 1 is
        // rejected before any request: 0 gives "bad_config", while 3 is sent as
        // `"expected_config_version": 3`.
        if (expectedVersion != null) {
            if (expectedVersion < 1) {
                Net.send(player, new S2CResult(false, "bad_config"));
                if (ClientProto.supportsV7(player)) {
                    Net.send(player, new S2CConfigSaveResult(safeMod, false, "bad_config", 0L, "", requestId));
                }
                return;
            }
            body.addProperty("expected_config_version", expectedVersion);
        }
        IO.execute(() -> {
            String resp = post("/api/mods/v1/server/admin/config", body);
            // The state is fetched again only when the config post returned a body, including a
            // body reporting `ok:false`. Because it runs after the save, the state reflects the
            // result of that save.
            String state = resp != null ? post("/api/mods/v1/server/admin/state", baseBody()) : null;
            server.execute(() -> deliverSave(server, id, safeMod, requestId, resp, state));
        });
    }

    /** Config-result paths that never reach deliverSave still owe the GUI a v7 result. */
    private static void sendConfigFailure(ServerPlayer player, String mod, String error, UUID requestId) {
        if (ClientProto.supportsV7(player)) {
            Net.send(player, new S2CConfigSaveResult(mod, false, error, 0, "", requestId));
        }
    }

    /** Push the rank catalog to the backend in the background. */
    public static void pushRankCatalog(MinecraftServer server) {
        // With no player to notify, an unlicensed or unconfigured server skips the push without
        // any message.
        if (server == null || !LicenseGate.isLicensed()) return;
        if (AdminConfig2.getProjectId().isBlank() || AdminConfig2.getServerToken().isBlank()) return;
        IO.execute(() -> {
            try {
                // The catalog is built on the server thread; the IO thread blocks on `get` until
                // that finishes. Any exception here is swallowed and that push is dropped.
                JsonArray cats = server.submit(
                        () -> RankService.catalogJson(server)).get();
                JsonObject body = baseBody();
                body.add("ranks", cats);
                post("/api/mods/v1/server/admin/ranks", body);
            } catch (Exception ignored) {}
        });
    }

    /** Push the kit catalog to the backend in the background. */
    public static void pushKitCatalog(MinecraftServer server) {
        if (server == null || !LicenseGate.isLicensed()) return;
        if (AdminConfig2.getProjectId().isBlank() || AdminConfig2.getServerToken().isBlank()) return;
        IO.execute(() -> {
            try {
                // This works the same way as the rank push, sending the kit catalog under "kits".
                JsonArray kits = server.submit(
                        () -> KitService.catalogJson(server)).get();
                JsonObject body = baseBody();
                body.add("kits", kits);
                post("/api/mods/v1/server/admin/kits", body);
            } catch (Exception ignored) {}
        });
    }

    private static void deliver(MinecraftServer server, UUID id, String stateBody, String okMsg) {
        // The player is looked up again because they may have left. A failing `gate` sends its own
        // reason, and nothing else is sent.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null || !gate(player)) return;
        if (stateBody == null) {
            Net.send(player, new S2CResult(false, "network"));
            return;
        }
        // A non-null okMsg is sent before the state, so the client sees the success message first.
        if (okMsg != null) Net.send(player, new S2CResult(true, okMsg));
        Net.send(player, new S2CState(stateBody));
    }

    private static void deliverSave(MinecraftServer server, UUID id, String mod, UUID requestId, String resp, String stateBody) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null || !gate(player)) return;
        if (resp == null) {
            Net.send(player, new S2CResult(false, "network"));
            if (ClientProto.supportsV7(player)) {
                Net.send(player, new S2CConfigSaveResult(mod, false, "network", 0, "", requestId));
            }
            return;
        }
        // These defaults stand for any field the response lacks or any parse that fails partway. A
        // non-JSON body gives a failure with "error". `{"ok":false,"error":"conflict"}` gives a
        // failure with "conflict". `{"ok":true,"config_version":4,"config":{…}}` gives "saved"
        // with version 4 and that config as a string.
        boolean ok = false; String error = "error"; long version = 0; String config = "";
        try {
            JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
            ok = json.has("ok") && json.get("ok").getAsBoolean();
            if (!ok && json.has("error")) error = json.get("error").getAsString();
            if (ok && json.has("config_version")) version = json.get("config_version").getAsLong();
            if (ok && json.has("config") && json.get("config").isJsonObject()) config = json.get("config").toString();
        } catch (Exception ignored) {}
        // The plain S2CResult goes to every client; v7 clients also receive the detailed result.
        Net.send(player, new S2CResult(ok, ok ? "saved" : error));
        if (ClientProto.supportsV7(player)) {
            Net.send(player, new S2CConfigSaveResult(mod, ok, ok ? "saved" : error, version, config, requestId));
        }
        // The refreshed state is sent last, and only if its fetch got a body.
        if (stateBody != null) Net.send(player, new S2CState(stateBody));
    }

    private static JsonObject baseBody() {
        // A new object is built on each call because callers add their own fields to it.
        JsonObject body = new JsonObject();
        body.addProperty("project_id", AdminConfig2.getProjectId());
        body.addProperty("server_token", AdminConfig2.getServerToken());
        body.addProperty("machine_id", MachineId.machineId());
        return body;
    }

    /** POST {@code JSON} to the admin backend; returns the response body, or {@code null} on failure. */
    private static String post(String path, JsonObject body) {
        try {
            // The URL is the configured base URL with the path appended.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(AdminConfig2.getBaseUrl() + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            // The body is returned whatever the HTTP status, so only exceptions produce null.
            return HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (Exception e) {
            ZalronoAdmin.LOG.warn("[Zalrono Admin] request {} failed: {}", path, e.toString());
            return null;
        }
    }
}
