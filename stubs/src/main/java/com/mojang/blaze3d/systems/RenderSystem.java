// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/** GL state switches; there is no GL here, so they change nothing. */
public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthMask(boolean write) {}

    public static void depthFunc(int func) {}

    public static void resetTextureMatrix() {}

    public static void setShader(Supplier<ShaderInstance> shader) {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {}
}
