package com.zalrono.admin.territory.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.client.screen.Anim;
import com.zalrono.admin.territory.client.screen.Theme;
import com.zalrono.admin.territory.core.region.BorderWindow;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.platform.net.RegionDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders the server-pushed visible borders with three cumulative effects:
 *
 * <ol>
 *   <li><b>Translucent wall panels</b> — the four vertical side faces of each volume at a configurable opacity,
 *       gently pulsing.</li>
 *   <li><b>X-ray edges</b> — the 12 box edges drawn with depth-test disabled so they stay visible through terrain
 *       (at lower opacity), plus the bright depth-tested outline.</li>
 *   <li><b>Sweep + vertical corner lines</b> — a bright scanning band that travels up the height, and crisp pillars
 *       at the four corners.</li>
 * </ol>
 *
 * <p>Only boxes within the configured render distance of the player are drawn.
 */
@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class BorderRenderer {
    /**
     * Static event handlers only; never instantiated.
     */
    private BorderRenderer() {}

    /**
     * Inclusive block coordinates already clipped to the render window; the renderers add 1 to
     * each max so faces sit on the far block edge.
     */
    private record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int color, float alpha) {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draw translucent faces + depth-tested outline together.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        String dim = mc.level.dimension().location().toString();
        // One box per visible anchor in the current dimension, each with its own colour and alpha.
        List<Box> boxes = new ArrayList<>();
        for (UUID id : ClientClaimData.visibleBorders()) {
            RegionDto r = ClientClaimData.region(id);
            // Regions in other dimensions, or whose data has not arrived yet, are skipped.
            if (r == null || !r.dimension.equals(dim)) continue;
            float alpha = ClientClaimData.borderAlpha(id);
            if (alpha <= 0.0F) continue; // this anchor's visibility is toggled off
            // Player regions follow the chosen border colour; other regions keep their per-type colour.
            int color = r.type == RegionType.PLAYER ? ClientClaimData.borderColor() : Theme.typeColor(r.type);
            addNearby(boxes, mc, r.minX, r.minY, r.minZ, r.maxX, r.maxY, r.maxZ, color, alpha);
        }
        // Nothing near the player: skip all state changes and buffer work.
        if (boxes.isEmpty()) return;

        // Sine of milliseconds over 520 gives one pulse about every 3.27 s, mapped from -1..1 into
        // 0..1.
        float pulse = 0.5F + 0.5F * (float) Math.sin(Anim.now() / 520.0); // 0..1, gentle breathing
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();

        pose.pushPose();
        // Shift the world to camera-relative space; every vertex below is emitted in absolute
        // world coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);

        // Walls go first; both passes restore depth mask, cull and depth test before the vanilla
        // line batch below.
        renderWalls(pose, boxes, pulse); // translucent coloured side panels + sweep band
        renderGhostEdges(pose, boxes, pulse); // X-ray (depth-test off) faint edges + vertical pillars

        // Depth-tested outline for up-close readability.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // Outline alpha swings between 0.55 and 0.90 with the pulse, then scales by the anchor
        // alpha.
        float edge = 0.55F + 0.35F * pulse;
        for (Box b : boxes) {
            float[] c = rgb(b.color);
            LevelRenderer.renderLineBox(pose, lines, b.minX, b.minY, b.minZ,
                    b.maxX + 1.0, b.maxY + 1.0, b.maxZ + 1.0, c[0], c[1], c[2], edge * b.alpha);
            // four bright corner pillars spanning the full height (per-box colour + anchor alpha)
            float[] hi = rgb(Theme.mix(b.color, 0xFFFFFF, 0.35F));
            float cornerA = (0.7F + 0.25F * pulse) * b.alpha;
            // Pillars share the lines consumer so they draw in the same batch as the outline.
            vline(pose, lines, b.minX, b.minY, b.maxY + 1.0, b.minZ, hi, cornerA);
            vline(pose, lines, b.maxX + 1.0, b.minY, b.maxY + 1.0, b.minZ, hi, cornerA);
            vline(pose, lines, b.minX, b.minY, b.maxY + 1.0, b.maxZ + 1.0, hi, cornerA);
            vline(pose, lines, b.maxX + 1.0, b.minY, b.maxY + 1.0, b.maxZ + 1.0, hi, cornerA);
        }
        // Flush only the lines type so the outline and pillars are drawn now, inside this pose,
        // before popPose.
        buffers.endBatch(RenderType.lines());

        // Must balance the pushPose above; every path after the push reaches here.
        pose.popPose();
    }

    private static void addNearby(List<Box> out, Minecraft mc,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int color, float alpha) {
        // A null result means the box lies outside the render distance of the player's block
        // position and is dropped.
        Cuboid near = BorderWindow.near(new Cuboid(minX, minY, minZ, maxX, maxY, maxZ),
                mc.player.getBlockX(), mc.player.getBlockY(), mc.player.getBlockZ(), ClientClaimData.borderRenderDistance());
        if (near != null) out.add(new Box(
                near.minX(), near.minY(), near.minZ(), near.maxX(), near.maxY(), near.maxZ(), color, alpha));
    }

    /**
     * RenderType.lines needs a normal per vertex; a vertical segment uses the up vector.
     */
    private static void vline(PoseStack p, VertexConsumer c, double x, double y0, double y1, double z, float[] col, float a) {
        var pose = p.last();
        c.addVertex(pose.pose(), (float) x, (float) y0, (float) z).setColor(col[0], col[1], col[2], a).setNormal(pose, 0, 1, 0);
        c.addVertex(pose.pose(), (float) x, (float) y1, (float) z).setColor(col[0], col[1], col[2], a).setNormal(pose, 0, 1, 0);
    }

    // ---- Translucent vertical side panels + traveling scan band ---------------------------------------------------------

    private static void renderWalls(PoseStack pose, List<Box> boxes, float pulse) {
        if (boxes.isEmpty()) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so each panel shows from both inside and outside the volume.
        RenderSystem.disableCull();
        // Depth writes are off so translucent panels do not hide each other or later lines, while
        // still testing against terrain.
        RenderSystem.depthMask(false);
        // Walls use the blend state set here, not a RenderType, so state is set by hand and undone
        // after the draw.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = pose.last().pose();

        for (Box b : boxes) {
            float[] c = rgb(b.color);
            // With opacity 0.2 the wall alpha ranges from 0.2 (pulse 0) to 0.3 (pulse 1), times
            // the anchor alpha.
            float a = (float) ClientClaimData.borderOpacity() * (1.0F + 0.5F * pulse) * b.alpha; // per-box wall alpha
            // The four side walls (no top/bottom caps).
            addWalls(buffer, m, b.minX, b.minY, b.minZ, b.maxX + 1f, b.maxY + 1f, b.maxZ + 1f,
                    c[0], c[1], c[2], a);

            // One traveling scan band per box, starting at the player's height, restarting every 3.2 s.
            float py = (float) Math.max(b.minY, Math.min(b.maxY, Minecraft.getInstance().player.getY()));
            // Band rises 4 blocks over 3.2 s from the player's clamped height, then jumps back; it
            // is capped at the top face.
            float scanY = Math.min(b.maxY + 1f, py + Anim.now() % 3200L / 800.0F);
            // Band thickness in blocks; its top is also capped so it never pokes above the box.
            float band = 0.07F;
            addWalls(buffer, m, b.minX, scanY, b.minZ, b.maxX + 1f, Math.min(b.maxY + 1f, scanY + band), b.maxZ + 1f,
                    c[0], c[1], c[2], 0.12F * b.alpha);
        }

        draw(buffer);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // ---- X-ray (never-occluded) thin neon edges, faint -------------------------------------------------------------

    private static void renderGhostEdges(PoseStack pose, List<Box> boxes, float pulse) {
        if (boxes.isEmpty()) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Edges stay visible through blocks; the depth test is turned back on after the draw.
        RenderSystem.disableDepthTest(); // see through terrain
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // DEBUG_LINES takes position and colour only, so no normals are written, unlike the vline
        // path.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = pose.last().pose();

        for (Box bx : boxes) {
            float[] col = rgb(bx.color);
            float a = (0.10F + 0.07F * pulse) * bx.alpha;
            // The 12 box edges (bottom square, top square, 4 verticals).
            float x0 = bx.minX, y0 = bx.minY, z0 = bx.minZ, x1 = bx.maxX + 1f, y1 = bx.maxY + 1f, z1 = bx.maxZ + 1f;
            line(buffer, m, x0, y0, z0, x1, y0, z0, col, a);
            line(buffer, m, x1, y0, z0, x1, y0, z1, col, a);
            line(buffer, m, x1, y0, z1, x0, y0, z1, col, a);
            line(buffer, m, x0, y0, z1, x0, y0, z0, col, a);
            line(buffer, m, x0, y1, z0, x1, y1, z0, col, a);
            line(buffer, m, x1, y1, z0, x1, y1, z1, col, a);
            line(buffer, m, x1, y1, z1, x0, y1, z1, col, a);
            line(buffer, m, x0, y1, z1, x0, y1, z0, col, a);
            // Verticals range 0.18 to 0.28 alpha against 0.10 to 0.17 for horizontal edges.
            float va = (0.18F + 0.10F * pulse) * bx.alpha; // vertical corner pillars slightly brighter
            line(buffer, m, x0, y0, z0, x0, y1, z0, col, va);
            line(buffer, m, x1, y0, z0, x1, y1, z0, col, va);
            line(buffer, m, x1, y0, z1, x1, y1, z1, col, va);
            line(buffer, m, x0, y0, z1, x0, y1, z1, col, va);
        }

        draw(buffer);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    // ---- geometry helpers ------------------------------------------------------------------------------------------------

    private static void line(BufferBuilder b, Matrix4f m, float x1, float y1, float z1, float x2, float y2, float z2,
            float[] c, float a) {
        b.addVertex(m, x1, y1, z1).setColor(c[0], c[1], c[2], a);
        b.addVertex(m, x2, y2, z2).setColor(c[0], c[1], c[2], a);
    }

    /**
     * Four side quads only; top and bottom are never emitted, so the volume reads as open walls.
     */
    private static void addWalls(BufferBuilder b, Matrix4f m,
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float r, float g, float bl, float a) {
        quad(b, m, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ, r, g, bl, a); // -Z
        quad(b, m, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, r, g, bl, a); // +Z
        quad(b, m, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, r, g, bl, a); // -X
        quad(b, m, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ, r, g, bl, a); // +X
    }

    private static void quad(BufferBuilder b, Matrix4f m,
            float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
            float x4, float y4, float z4, float r, float g, float bl, float a) {
        b.addVertex(m, x1, y1, z1).setColor(r, g, bl, a);
        b.addVertex(m, x2, y2, z2).setColor(r, g, bl, a);
        b.addVertex(m, x3, y3, z3).setColor(r, g, bl, a);
        b.addVertex(m, x4, y4, z4).setColor(r, g, bl, a);
    }

    private static float[] rgb(int c) {
        // Splits 0xRRGGBB into 0..1 floats; any alpha byte in the high bits is ignored.
        return new float[] {((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    private static void draw(BufferBuilder buffer) {
        MeshData mesh = buffer.build();
        // build may return null when no vertices were written; in that case nothing is drawn.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }
}
