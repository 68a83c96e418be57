// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client;

/** Keyboard-related services; here only the clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    public synchronized void setClipboard(String text) {
        // Kept in a field; the game writes the system clipboard.
        clipboard = text;
    }
}
