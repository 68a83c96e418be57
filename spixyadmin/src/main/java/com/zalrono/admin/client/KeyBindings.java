/*
 * Holds the panel key mapping, active only in game and bound to O by default. ClientModEvents
 * registers it and ClientForgeEvents polls its clicks.
 */
package com.zalrono.admin.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

public final class KeyBindings {
    private KeyBindings() {}

    public static final KeyMapping OPEN_PANEL = new KeyMapping(
            "spixyadmin.key.open",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            "spixyadmin.key.category");
}
