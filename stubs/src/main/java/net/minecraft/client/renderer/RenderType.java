// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A named draw setup: vertex format and primitive mode. */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        this.name = name;
        this.format = format;
        this.mode = mode;
    }

    public static RenderType lines() {
        return LINES;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public String toString() {
        return name;
    }
}
