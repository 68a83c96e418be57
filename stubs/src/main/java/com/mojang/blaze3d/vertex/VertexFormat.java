// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** The attributes of one vertex, by name. */
public final class VertexFormat {
    /**
     * Just a name here; Minecraft's format holds its vertex elements.
     */
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How vertices join into primitives. */
    public enum Mode {
        LINES, DEBUG_LINES, QUADS
    }
}
