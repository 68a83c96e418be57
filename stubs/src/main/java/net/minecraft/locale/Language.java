// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The English translations, read once from the classpath: the game's own (the few keys this mod's screens show
 * and the names of the stand-in items, in assets/minecraft/lang/en_us.json), then the mod's, which win.
 */
public final class Language {
    private static final String[] FILES = {"assets/minecraft/lang/en_us.json", "assets/spixyadmin/lang/en_us.json"};
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                language = instance;
            }
        }
        return language;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String file : FILES) {
            try (InputStream in = loader.getResourceAsStream(file)) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception e) {
                // An unreadable file leaves its keys untranslated.
            }
        }
        return map;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
