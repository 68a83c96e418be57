// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** The vertex formats the mod and the line render type use. */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");

    private DefaultVertexFormat() {}
}
