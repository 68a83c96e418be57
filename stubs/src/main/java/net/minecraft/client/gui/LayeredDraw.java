// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** The HUD as layers drawn one above the other. */
public class LayeredDraw {
    /** One HUD layer. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
