// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.resources.language;

/** The chosen game language; only English is loaded here. */
public class LanguageManager {
    private final String selected = "en_us";

    public String getSelected() {
        return selected;
    }
}
