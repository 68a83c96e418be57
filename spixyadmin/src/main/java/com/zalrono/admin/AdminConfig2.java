/*
 * Supplies the server settings for the mod. Each value comes first from the NeoForge SERVER spec
 * built in the static block and, when that value is blank, from a plain key = value file at
 * config/zalrono.toml relative to the working directory. The getters route through resolve, which
 * consults the spec and then the file. The file is parsed at most once per run in normal use and
 * cached in a volatile field shared by all getters, so later edits to it are not picked up until
 * restart.
 */
package com.zalrono.admin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** NeoForge SERVER spec + config/zalrono.toml fallback (server_token, project id, api_base). */
public final class AdminConfig2 {
    public static final ModConfigSpec serverSpec;
    public static final ModConfigSpec.ConfigValue<String> projectId;
    public static final ModConfigSpec.ConfigValue<String> serverToken;
    public static final ModConfigSpec.ConfigValue<String> zalronoUrl;
    public static final ModConfigSpec.IntValue refreshSeconds;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("zalrono");
        projectId = b.comment("Zalrono project id. Empty -> the mod reads config/zalrono.toml from the server package instead.")
                .define("project_id", "");
        serverToken = b.comment("Server token from the Zalrono dashboard (Mods -> Server).")
                .define("server_token", "");
        zalronoUrl = b.comment("Zalrono base URL. Use the custom domain \u2014 *.vercel.app is often blocked in some regions.")
                .define("zalrono_url", "https://admin-panel.example");
        refreshSeconds = b.comment("How often to refresh the remote config + re-validate the license.")
                .defineInRange("refresh_seconds", 60, 15, 3600);
        b.pop();
        serverSpec = b.build();
    }

    private AdminConfig2() {}

    private static volatile Map<String, String> fileValues;

    // Parses simple key = value lines; the result is cached after the first read.
    private static Map<String, String> readConfigFile() {
        // Copying the volatile field to a local gives one consistent read. Two threads arriving
        // together may both parse the file, and the later write simply replaces the earlier map.
        Map<String, String> cached = fileValues;
        if (cached != null) return cached;
        Map<String, String> m = new HashMap<>();
        try {
            Path p = Path.of("config", "zalrono.toml");
            if (Files.isRegularFile(p)) {
                for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    String l = line.trim();
                    if (l.isEmpty() || l.startsWith("#")) continue;
                    int eq = l.indexOf('=');
                    // An eq of -1 or 0 skips lines with no '=' and lines with an empty key. For
                    // example, project_id = "p1" yields key project_id and value p1, and a
                    // repeated key keeps its last value.
                    if (eq <= 0) continue;
                    String k = l.substring(0, eq).trim();
                    String v = l.substring(eq + 1).trim();
                    // Only a matching pair of surrounding quotes is removed; a value of a single
                    // quote character is kept as is.
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                    m.put(k, v);
                }
            }
        } catch (Exception ignored) {
        }
        // If reading fails, the empty or partial map is still cached, so the file is not retried.
        fileValues = m;
        return m;
    }

    private static String resolve(ModConfigSpec.ConfigValue<String> value, String fileKey) {
        String v = value.get();
        // A null or blank spec value falls back to the file; a key missing from the file yields
        // "".
        if (v != null && !v.isBlank()) return v;
        return readConfigFile().getOrDefault(fileKey, "");
    }

    public static String getProjectId() { return resolve(projectId, "project_id"); }
    public static String getServerToken() { return resolve(serverToken, "server_token"); }

    public static String getBaseUrl() {
        // The file's api_base only applies when the spec has no project id, so spec project id
        // always pairs with spec zalrono_url.
        if (projectId.get().isBlank()) {
            // This checks the raw spec value, not getProjectId, so a project id taken from the
            // file still lets the file's api_base win.
            String b = readConfigFile().getOrDefault("api_base", "");
            if (!b.isBlank()) return b;
        }
        // This is also used when the file has no api_base; the spec default is non-empty.
        return zalronoUrl.get();
    }

    public static boolean hasProjectId() { return !getProjectId().isBlank(); }
}
