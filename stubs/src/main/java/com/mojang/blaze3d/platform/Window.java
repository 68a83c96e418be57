// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** The game window: a fixed size, and which keys are held right now. */
public final class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    private final int guiScale;
    private final Set<Integer> heldKeys = new HashSet<>();

    public Window(int guiScaledWidth, int guiScaledHeight, int guiScale) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Framebuffer size in real pixels. */
    public int getWidth() {
        // Always an exact multiple here; the game rounds the scaled size up instead.
        return guiScaledWidth * guiScale;
    }

    public int getHeight() {
        return guiScaledHeight * guiScale;
    }

    public synchronized boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }

    /** Host side: a key went down or up. */
    public synchronized void setKeyDown(int key, boolean down) {
        if (down) heldKeys.add(key);
        else heldKeys.remove(key);
    }
}
