// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Client-side translation of keys (en_us from the mod's lang file), falling back to the key. */
public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
