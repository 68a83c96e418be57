package com.zalrono.admin.territory.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class KeyBindings {

    private KeyBindings() {}

    // Delete by default, rebindable under Options > Controls. It does NOT open the GUI itself —
    // onClientTick consumes the queued click and opens it, and only if there's no screen open.
    public static final KeyMapping OPEN = new KeyMapping(
            "key.spixyadmin.territory.open",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_DELETE,
            "key.categories.spixyadmin.territory"
    );

    // V by default — toggle the wand claim mode. Rebindable under Controls.
    public static final KeyMapping MODE = new KeyMapping(
            "key.spixyadmin.territory.mode",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.spixyadmin.territory"
    );

    // Backspace by default — clear the current selection. Rebindable under Controls.
    public static final KeyMapping CLEAR = new KeyMapping(
            "key.spixyadmin.territory.clear",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_BACKSPACE,
            "key.categories.spixyadmin.territory"
    );

    /**
     * Matches the category string passed to each mapping above. Change them together.
     */
    public static final String CATEGORY = "key.categories.spixyadmin.territory";
}
