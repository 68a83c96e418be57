// Stand-in for the admin backend (outside program): only the routes this mod calls.
package com.zalrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers POST {base}/api/mods/v1/server/admin/state, /config, /ranks and /kits on 127.0.0.1 for
 * one project. Every body must carry the project id and server token the backend was started
 * with. Per mod it keeps the config, its config version and its schema, starting from the
 * mods.json resource next to this class.
 */
public final class AdminBackend {
    private static final String PREFIX = "/api/mods/v1/server/admin/";

    private final int requestedPort;
    private final String projectId;
    private final String serverToken;
    /** slug -> mod entry in the shape the state answer carries (slug, name, version, enabled, config_version, config, config_schema). */
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();
    private JsonArray ranks = new JsonArray();
    private JsonArray kits = new JsonArray();
    private HttpServer server;

    public AdminBackend(int port, String projectId, String serverToken) {
        this.requestedPort = port;
        this.projectId = projectId;
        this.serverToken = serverToken;
        load();
    }

    private void load() {
        try (InputStream in = AdminBackend.class.getResourceAsStream("mods.json")) {
            if (in == null) throw new IllegalStateException("mods.json missing next to " + AdminBackend.class.getName());
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("mods")) {
                JsonObject m = el.getAsJsonObject();
                mods.put(m.get("slug").getAsString(), m);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read mods.json", e);
        }
    }

    /** Binds 127.0.0.1 on the port given to the constructor (0 = any free port). */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The bound port, readable after start. */
    public synchronized int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The last rank catalogue received on /ranks. */
    public synchronized JsonArray ranks() {
        return ranks.deepCopy();
    }

    /** The last kit catalogue received on /kits. */
    public synchronized JsonArray kits() {
        return kits.deepCopy();
    }

    /** The stored config of one mod, or null for an unknown slug. */
    public synchronized JsonObject config(String slug) {
        JsonObject m = mods.get(slug);
        return m == null ? null : m.getAsJsonObject("config").deepCopy();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status; JsonObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) {
                status = 404; answer = error("not_found");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 405; answer = error("method_not_allowed");
            } else {
                JsonObject body;
                try (InputStream in = ex.getRequestBody()) {
                    body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException bad) {
                    body = null;
                }
                Reply r = body == null ? new Reply(400, error("bad_request")) : route(path.substring(PREFIX.length()), body);
                status = r.status(); answer = r.body();
            }
        } catch (RuntimeException e) {
            status = 500; answer = error("server_error");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private record Reply(int status, JsonObject body) {}

    private synchronized Reply route(String route, JsonObject body) {
        if (!projectId.equals(string(body, "project_id"))) return new Reply(404, error("project_not_found"));
        if (!serverToken.equals(string(body, "server_token"))) return new Reply(401, error("invalid_token"));
        return switch (route) {
            case "state" -> new Reply(200, state());
            case "config" -> saveConfig(body);
            case "ranks" -> {
                if (!body.has("ranks") || !body.get("ranks").isJsonArray()) yield new Reply(400, error("bad_request"));
                ranks = body.getAsJsonArray("ranks").deepCopy();
                yield new Reply(200, okCount(ranks.size()));
            }
            case "kits" -> {
                if (!body.has("kits") || !body.get("kits").isJsonArray()) yield new Reply(400, error("bad_request"));
                kits = body.getAsJsonArray("kits").deepCopy();
                yield new Reply(200, okCount(kits.size()));
            }
            default -> new Reply(404, error("not_found"));
        };
    }

    private JsonObject state() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        JsonArray list = new JsonArray();
        for (JsonObject m : mods.values()) list.add(m.deepCopy());
        o.add("mods", list);
        // The unpaid plan has no subscription end.
        o.addProperty("plan", "free");
        o.add("sub_until", JsonNull.INSTANCE);
        o.addProperty("allow_edit", true);
        return o;
    }

    private Reply saveConfig(JsonObject body) {
        JsonObject m = mods.get(string(body, "mod"));
        if (m == null) return new Reply(404, error("mod_not_found"));
        if (!body.has("config") || !body.get("config").isJsonObject()) return new Reply(400, error("bad_config"));
        long version = m.get("config_version").getAsLong();
        if (body.has("expected_config_version")) {
            long expected;
            try {
                expected = body.get("expected_config_version").getAsLong();
            } catch (RuntimeException e) {
                return new Reply(400, error("bad_request"));
            }
            if (expected != version) return new Reply(409, error("config_version_conflict"));
        }
        JsonObject config = body.getAsJsonObject("config").deepCopy();
        m.add("config", config);
        m.addProperty("config_version", version + 1);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("mod", m.get("slug").getAsString());
        o.addProperty("config_version", version + 1);
        o.add("config", config.deepCopy());
        return new Reply(200, o);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject okCount(int count) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("count", count);
        return o;
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", code);
        return o;
    }

    /** Args: port project_id server_token. Runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: AdminBackend <port> <project_id> <server_token>");
            System.exit(2);
        }
        AdminBackend backend = new AdminBackend(Integer.parseInt(args[0]), args[1], args[2]);
        backend.start();
        System.out.println("admin backend on http://127.0.0.1:" + backend.port());
    }
}
