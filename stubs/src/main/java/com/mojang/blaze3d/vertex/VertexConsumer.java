// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Receives vertices one attribute at a time. */
public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
