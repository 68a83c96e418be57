// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** The vertices a builder produced, ready to upload. */
public final class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;

    MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    /**
     * Releases nothing here; Minecraft's MeshData frees its vertex and index buffers.
     */
    @Override
    public void close() {
    }
}
