// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.renderer;

/** Owns the core shaders. */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }
}
