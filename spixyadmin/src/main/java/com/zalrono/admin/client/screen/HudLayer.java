/*
 * Adapts LayeredDraw.Layer to a simpler callback: the default render takes the client's Gui, the
 * unfrozen partial tick and the scaled GUI size, then calls the five-argument render.
 */
package com.zalrono.admin.client.screen;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

@FunctionalInterface
public interface HudLayer extends LayeredDraw.Layer {
    void render(Gui gui, GuiGraphics g, float partialTick, int sw, int sh);
    @Override default void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance(); render(mc.gui, g, dt.getGameTimeDeltaPartialTick(false), g.guiWidth(), g.guiHeight());
    }
}
