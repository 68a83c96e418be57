// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws a player's face from the skin texture (a picture, so nothing is kept). */
public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    /**
     * Draws nothing here; Minecraft draws the face.
     */
    public static void draw(GuiGraphics graphics, ResourceLocation skinTexture, int x, int y, int size) {
    }
}
