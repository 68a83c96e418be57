/*
 * Runs a personal entitlement in three stages: a start check of saved state, one activation, then
 * a renewal post every 15 minutes on a daemon thread until stop. An accepted response needs signed
 * entitlement and config sections bound to this mod, the "personal" side and this device hash,
 * with valid exp and iat. The config also needs a non-decreasing version. Its config is merged
 * with local overrides and handed to the server thread, and the whole response is cached so
 * activation can fall back to it when the server cannot be reached. Results are reported through
 * c.a.
 */
package com.zalrono.admin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.events.CommandEvents;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import net.minecraft.server.MinecraftServer;

/** Personal-entitlement lifecycle: activation, periodic renewal and signed offline cache. */
public final class PersonalLicense {
    private static final String MOD_ID = "admin";
    /**
     * 15 * 60 = 900 seconds, so the worker sleeps 900,000 ms between renewals.
     */
    private static final long RENEW_INTERVAL_SEC = 15 * 60L;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    private static final Path PLAY_STATE_FILE =
            Path.of("config","zalrono","admin-play-state.json");
    private static final Path PLAY_CACHE_FILE =
            Path.of("config","zalrono","admin-play-cache.json");
    private static final Path PERSONAL_FILE =
            Path.of("config","zalrono","admin-personal.json");
    /**
     * Volatile because start and stop write these on the caller thread while the worker reads
     * them.
     */
    private static volatile MinecraftServer activeServer;
    private static volatile boolean running;
    private static Thread worker;
    /**
     * license, deviceId, deviceHash and lastVersion are set in start before worker.start(), which
     * makes them visible to the worker. After that only the worker touches lastVersion.
     */
    private static e.a license;
    private static String deviceId;
    private static String deviceHash;
    /**
     * -1 means no config version accepted yet, so the rollback check is skipped.
     */
    private static long lastVersion = -1;

    public static void start(MinecraftServer server, e.a info) {
        activeServer = server; license = info;
        deviceId = e.c();
        deviceHash = e.a(deviceId);
        g.a state = g.a(PLAY_STATE_FILE, e.a(license.d()),
                MOD_ID,"personal");
        // Either failure returns before running is set or a worker exists, leaving the license
        // disabled for this run.
        if (state.d()) {
            c.a(false,"corrupted_license_state");
            ZalronoAdmin.LOG.warn("[Zalrono Admin] personal license state is corrupted or for another license; disabled.");
            return;
        }
        // 300 s of tolerance: with a saved f() of 1,000,000, a clock at 999,600 gives 999,900 <
        // 1,000,000 and disables, while 999,800 passes.
        if (state.c() != null && System.currentTimeMillis()/1000L+300 < state.c().f()) {
            c.a(false,"clock_rollback");
            ZalronoAdmin.LOG.warn("[Zalrono Admin] system clock is behind last activation; personal license disabled.");
            return;
        }
        // Seeds rollback protection from the saved version so a config older than the last
        // accepted one is refused even after a restart.
        lastVersion = state.c() == null ? -1 : state.c().d();
        running = true;
        worker = new Thread(PersonalLicense::run,"ZalronoAdmin-Personal");
        // A daemon thread does not keep the JVM alive at shutdown.
        worker.setDaemon(true); worker.start();
    }

    public static void stop() {
        running = false;
        // The interrupt wakes the sleep in run, which then returns.
        if (worker != null) worker.interrupt();
        activeServer = null;
    }

    private static void run() {
        activate();
        while (running) {
            try { Thread.sleep(RENEW_INTERVAL_SEC * 1000L); }
            catch (InterruptedException e) { return; }
            // running is rechecked after waking so a stop during the sleep sends no renewal. A
            // failed renewal is ignored and the last applied state stays.
            if (running) post("/api/mods/v1/play/config");
        }
    }

    private static void activate() {
        // The cache is used only when post returns false, meaning an exception such as a network
        // or parse failure. An explicit server denial returns true and skips the cache.
        if (post("/api/mods/v1/play/activate")) return;
        if (restoreFromCache())
            ZalronoAdmin.LOG.info("[Zalrono Admin] offline — personal license restored from signed cache.");
        else ZalronoAdmin.LOG.warn("[Zalrono Admin] personal activation failed and no valid cache; disabled.");
    }

    /**
     * Returns true whenever a JSON object came back, even a denial or a response that fails
     * verification. Returns false on any exception.
     */
    private static boolean post(String path) {
        try {
            JsonObject ticket = new JsonObject();
            ticket.add("payload", license.b().deepCopy());
            ticket.addProperty("signature", license.c());
            JsonObject body = new JsonObject();
            body.addProperty("mod", MOD_ID);
            body.add("ticket", ticket);
            body.addProperty("device_id", deviceId);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(license.a() + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            body.toString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> resp = HTTP.send(req,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            // Success needs both status 200 and "ok": true. Anything else is treated as a denial.
            if (resp.statusCode() == 200 && json.has("ok") && json.get("ok").getAsBoolean()) {
                // Only fully verified and applied responses are cached, so the cache never holds a
                // rejected one.
                if (applyLicense(json)) writeCache(json);
                else c.a(false,"bad_signed_response");
                return true;
            }
            // A reply without an "error" field is reported as "unlicensed".
            String error = json.has("error") ? json.get("error").getAsString() : "unlicensed";
            c.a(false, error);
            ZalronoAdmin.LOG.warn("[Zalrono Admin] personal license denied: {}.", error);
            return true;
        } catch (Exception e) { return false; }
    }

    private static boolean restoreFromCache() {
        try {
            if (!Files.exists(PLAY_CACHE_FILE)) return false;
            return applyLicense(JsonParser.parseString(Files.readString(
                    PLAY_CACHE_FILE, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) { return false; }
    }

    private static boolean applyLicense(JsonObject root) {
        // Order matters: the config is applied only after the entitlement verifies, and state is
        // saved and c.a(true, …) reported only after both pass.
        long exp = entitlement(root);
        if (exp <= 0) return false;
        int version = applyConfig(root);
        if (version < 0) return false;
        saveState(version, exp);
        c.a(true,"",exp);
        return true;
    }

    private static long entitlement(JsonObject root) {
        JsonObject claims = verifiedSection(root,"entitlement","zalrono.mod.entitlement");
        if (claims == null || !matchesDevice(claims)) return -1;
        long exp = longValue(claims,"exp",0), iat = longValue(claims,"iat",0);
        long now = System.currentTimeMillis()/1000L;
        // For now = 1000, exp must exceed 1000, and iat up to 1300 is accepted while 1301 is
        // refused.
        return exp > now && iat <= now+300 ? exp : -1;
    }

    private static int applyConfig(JsonObject root) {
        JsonObject claims = verifiedSection(root,"config","zalrono.mod.config");
        if (claims == null || !matchesDevice(claims)) return -1;
        long exp = longValue(claims,"exp",0), iat = longValue(claims,"iat",0);
        long now = System.currentTimeMillis()/1000L;
        if (exp <= now || iat > now+300) return -1;
        long version = longValue(claims,"version",-1);
        if (version < 0) return -1;
        // An equal version is accepted, so renewals that repeat the current version pass; only a
        // lower one is refused.
        if (lastVersion >= 0 && version < lastVersion) {
            ZalronoAdmin.LOG.warn("[Zalrono Admin] rejected personal config rollback.");
            return -1;
        }
        // A missing or non-object "config" becomes an empty object, so local overrides still
        // apply.
        JsonObject cfg = claims.has("config") && claims.get("config").isJsonObject()
                ? claims.getAsJsonObject("config").deepCopy() : new JsonObject();
        mergeLocal(cfg);
        AdminConfig adminConfig = d.a(cfg);
        MinecraftServer server = activeServer;
        // setConfig and refresh run via server.execute rather than on the worker. If the server is
        // already gone, nothing is applied, yet the version below is still recorded.
        if (server != null)
            server.execute(() -> {
                AdminServerState.setConfig(adminConfig);
                CommandEvents.refresh(server);
            });
        lastVersion = version;
        // Versions above Integer.MAX_VALUE are clamped for the int return and state.
        return (int) Math.min(version, Integer.MAX_VALUE);
    }

    private static void mergeLocal(JsonObject cfg) {
        try {
            if (!Files.exists(PERSONAL_FILE)) return;
            JsonObject local = JsonParser.parseString(Files.readString(
                    PERSONAL_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only top-level keys are merged, and a local key replaces the server value of the
            // same name wholesale.
            for (String key : local.keySet()) cfg.add(key, local.get(key));
        } catch (Exception ignored) {}
    }

    private static boolean matchesDevice(JsonObject claims) {
        return MOD_ID.equals(string(claims,"m",""))
                && "personal".equals(string(claims,"side",""))
                && deviceHash.equals(string(claims,"dh",""));
    }

    private static JsonObject verifiedSection(JsonObject root,String name,
                                              String expectedType) {
        try {
            if (!root.has(name) || !root.get(name).isJsonObject()) return null;
            JsonObject section = root.getAsJsonObject(name);
            if (!section.has("payload") || !section.get("payload").isJsonObject()
                    || !section.has("signature") || !section.get("signature").isJsonPrimitive())
                return null;
            JsonObject payload = section.getAsJsonObject("payload");
            String typ = string(payload,"typ",""), kid = string(payload,"kid","");
            // The kid is checked on its own before the signature is checked with it. A wrong typ
            // stops a config payload from passing as an entitlement and vice versa.
            if (!expectedType.equals(typ) || !b.a(kid)) return null;
            return b.a(payload, section.get("signature").getAsString(), kid)
                    ? payload : null;
        } catch (Exception e) { return null; }
    }

    private static void saveState(int version, long exp) {
        g.a(PLAY_STATE_FILE, new g.b(e.a(license.d()),MOD_ID,
                "personal",version,exp,System.currentTimeMillis()/1000L));
    }

    private static void writeCache(JsonObject root) {
        try {
            Path parent = PLAY_CACHE_FILE.getParent();
            // Any write failure is ignored. The only effect is that no offline fallback is
            // available later.
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(PLAY_CACHE_FILE, root.toString(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (Exception ignored) {}
    }

    private static String string(JsonObject json,String field,String fallback) {
        // Both helpers return the fallback when the field is absent or cannot be read as that
        // type, never throwing.
        try { return json.has(field) ? json.get(field).getAsString() : fallback; }
        catch (Exception e) { return fallback; }
    }

    private static long longValue(JsonObject json,String field,long fallback) {
        try { return json.has(field) ? json.get(field).getAsLong() : fallback; }
        catch (Exception e) { return fallback; }
    }

    private PersonalLicense() {}
}
