/*
 * Draws a blurred copy of the main render target behind a panel, using a post-processing chain
 * loaded from the mod's panel_blur shader definition. A static counter, raised by a client reload
 * listener, tells each instance when its chain is stale: render compares its own generation with
 * the counter, closes the old chain and clears the failure flag. The chain is built on first use,
 * resized when the framebuffer size changes, and closed and disabled until the next reload if
 * anything throws. The finally block restores the render state the GUI expects, whether or not the
 * blur ran.
 */
package com.zalrono.admin.client.screen;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.zalrono.admin.ZalronoAdmin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import org.lwjgl.opengl.GL11;

/**
 * Registered on the mod bus and client side only, because the event that registers reload
 * listeners is posted there.
 */
@EventBusSubscriber(modid = "spixyadmin", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PanelBackdrop implements AutoCloseable {
    /**
     * Shared by every instance, and each one keeps its own copy in generation.
     */
    private static volatile int resourceGeneration;

    // Bumped on every resource reload so the post chain gets rebuilt.
    @SubscribeEvent
    public static void reloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener)
                manager -> resourceGeneration++);
    }

    private PostChain blur;
    private int width;
    private int height;
    /**
     * Starts at -1 so the first render sees a mismatch with the counter, which starts at 0, and
     * syncs to it.
     */
    private int generation = -1;
    /**
     * Set after a failed build or pass, and cleared only when the counter changes.
     */
    private boolean failed;

    public void render(GuiGraphics graphics, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget target = minecraft.getMainRenderTarget();
        if (generation != resourceGeneration) {
            close();
            failed = false;
            generation = resourceGeneration;
        }
        // Skipped when the framebuffer has no area, for example while the window is minimized.
        if (failed || target.width <= 0 || target.height <= 0) return;
        // Pending GUI draws are flushed so they are in the target before the blur reads it.
        graphics.flush();
        try {
            if (blur == null) {
                blur = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
                        target, ResourceLocation.fromNamespaceAndPath("spixyadmin", "shaders/post/panel_blur.json"));
                // Zeroing forces the resize branch below for a freshly built chain.
                width = height = 0;
            }
            if (width != target.width || height != target.height) {
                width = target.width;
                height = target.height;
                blur.resize(width, height);
            }
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            blur.process(partialTick);
        } catch (Exception e) {
            close();
            failed = true;
            ZalronoAdmin.LOG.warn("[Zalrono Admin] Panel blur unavailable; using dimmed background", e);
        } finally {
            // The chain's passes bind their own targets, so the main target is rebound with its
            // viewport, and depth, blend and color state are reset before later GUI draws.
            target.bindWrite(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    @Override
    public void close() {
        if (blur != null) {
            blur.close();
            blur = null;
        }
        // Zeroed so that a chain built later is always resized to the current framebuffer.
        width = height = 0;
    }
}
