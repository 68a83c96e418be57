/*
 * Draws in-world previews of claim selections each frame: the local player's own selection plus
 * shared selections from others. Both are filtered to the current dimension and to the border
 * render distance from ClientClaimData. Rendering runs in three passes over a camera-relative
 * pose. Translucent quads draw walls, corner posts and a base strip. Debug lines draw outlines, a
 * moving highlight, corner brackets and A/B pins. Billboarded text labels go through the client's
 * buffer source. Blend, cull and depth-write state is changed only around the first two passes and
 * restored in a finally block.
 */
package com.zalrono.admin.territory.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.client.screen.Anim;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;
import com.zalrono.admin.territory.platform.net.packet.S2CSharedSelections;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class SelectionRenderer {
    private SelectionRenderer() {
    }

    /**
     * Pairs a selection with its label name and whether it belongs to the local player; own
     * previews get a different color, stronger alpha and A/B labels instead of a name label.
     */
    private record Preview(S2CSelectionUpdate selection, String owner, boolean own) {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other render stage returns at once, so previews are drawn a single time per frame,
        // after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        List<Preview> previews = new ArrayList<>();
        String dim = mc.level.dimension().location().toString();
        S2CSelectionUpdate own = ClientClaimData.selection();
        // The own selection needs point A set, while shared entries are added without that check
        // even though their label later uses the A coordinates.
        if (own != null && own.hasA && dim.equals(own.dimension)) previews.add(new Preview(own, "", true));
        for (S2CSharedSelections.Entry entry : ClientClaimData.sharedSelections()) {
            if (dim.equals(entry.selection().dimension)) previews.add(new Preview(entry.selection(), entry.name(), false));
        }
        // Drop selections whose nearest point is beyond the border render distance
        previews.removeIf(p -> {
            S2CSelectionUpdate s = p.selection;
            // Clamps the player's X into the box span [minX, maxX+1], or into the single block
            // column at A when there is no box, giving the nearest footprint point. For minX 10,
            // maxX 19 and a player at 25, cx is 20, five blocks away.
            double cx = Math.max(s.hasBox ? s.minX : s.ax, Math.min(mc.player.getX(), s.hasBox ? s.maxX + 1 : s.ax + 1));
            double cz = Math.max(s.hasBox ? s.minZ : s.az, Math.min(mc.player.getZ(), s.hasBox ? s.maxZ + 1 : s.az + 1));
            // Compares squared horizontal distances, so height is ignored; with a limit of 64, a
            // box 70 blocks away is dropped.
            return Math.pow(cx - mc.player.getX(), 2) + Math.pow(cz - mc.player.getZ(), 2) > Math.pow(ClientClaimData.borderRenderDistance(), 2);
        });
        if (previews.isEmpty()) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        // Vertices are written in world coordinates, so shifting by the negative camera position
        // makes them camera-relative.
        pose.translate(-camera.x, -camera.y, -camera.z);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off so overlapping translucent layers don't hide each other. Disabling
        // culling lets the walls show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            Tesselator tesselator = Tesselator.getInstance();
            Matrix4f matrix = pose.last().pose();
            double now = Anim.now() / 1000.0D;
            // Quads for every boxed preview share this one buffer and are drawn in a single call.
            BufferBuilder glow = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (Preview preview : previews) {
                if (!preview.selection.hasBox) continue;
                S2CSelectionUpdate s = preview.selection;
                float by = base(s), h = height(s);
                int c = color(preview);
                float alpha = preview.own ? 1.0F : 0.65F;
                // Fading wall bands, most opaque at the bottom
                for (int i = 0; i < 8; i++) {
                    float a = h * i / 8.0F, b = h * (i + 1) / 8.0F;
                    // Eight bands whose alpha falls from 0.044 at the bottom to 0.0055 at the top,
                    // times the preview alpha; a height of 3.2 gives bands 0.4 tall.
                    walls(glow, matrix, s.minX, by + a, s.minZ, s.maxX + 1, by + b, s.maxZ + 1, c, 0.044F * (1.0F - i / 8.0F) * alpha);
                }
                walls(glow, matrix, s.minX, by, s.minZ, s.maxX + 1, by + 0.055F, s.maxZ + 1, c, 0.70F * alpha);
                for (float x : new float[]{s.minX, s.maxX + 1}) {
                    for (float z : new float[]{s.minZ, s.maxZ + 1}) {
                        // Vertical posts 0.05 wide, centered on each footprint corner and spanning
                        // the full band height.
                        walls(glow, matrix, x - 0.025F, by, z - 0.025F, x + 0.025F, by + h, z + 0.025F, c, 0.62F * alpha);
                    }
                }
            }
            draw(glow);
            BufferBuilder fine = tesselator.begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);
            for (Preview preview : previews) {
                S2CSelectionUpdate s = preview.selection;
                int c = color(preview), highlight = 0xE6FFF8;
                float alpha = preview.own ? 0.9F : 0.6F;
                if (s.hasBox) {
                    // Lifted just above the 0.055-high base strip so the outline sits over it.
                    float y = base(s) + 0.065F;
                    float x1 = s.minX, z1 = s.minZ, x2 = s.maxX + 1, z2 = s.maxZ + 1;
                    line(fine, matrix, x1, y, z1, x2, y, z1, c, alpha);
                    line(fine, matrix, x2, y, z1, x2, y, z2, c, alpha);
                    line(fine, matrix, x2, y, z2, x1, y, z2, c, alpha);
                    line(fine, matrix, x1, y, z2, x1, y, z1, c, alpha);
                    // Segment sliding along the two x-edges over time
                    float travel = (float) ((now * 0.18D) % 1.0D), segment = Math.min(2.0F, (x2 - x1) * 0.18F);
                    float sa = x1 + (x2 - x1 - segment) * travel;
                    line(fine, matrix, sa, y + 0.015F, z1, sa + segment, y + 0.015F, z1, highlight, alpha);
                    // The far edge mirrors sa across the box, so the two segments move in opposite
                    // directions.
                    line(fine, matrix, x2 - (sa - x1), y + 0.015F, z2, x2 - (sa - x1) - segment, y + 0.015F, z2, highlight, alpha);
                    for (float x : new float[]{x1, x2})
                        for (float z : new float[]{z1, z2}) {
                            // dx and dz point each bracket's arms inward from its corner.
                            float dx = x == x1 ? 1 : -1, dz = z == z1 ? 1 : -1;
                            // Arms are a third of the shorter side, capped at 1.15 blocks.
                            float arm = Math.min(1.15F, Math.min(x2 - x1, z2 - z1) / 3.0F);
                            line(fine, matrix, x, y + 0.02F, z, x + dx * arm, y + 0.02F, z, highlight, alpha);
                            line(fine, matrix, x, y + 0.02F, z, x, y + 0.02F, z + dz * arm, highlight, alpha);
                        }
                }
                if (s.hasA) pin(fine, matrix, s.ax, s.ay, s.az, 0x85BAFF, now, alpha);
                // The B pin turns red when the selection is invalid. Its 0.7-second phase offset
                // keeps its pulse out of step with A.
                if (s.hasB) pin(fine, matrix, s.bx, s.by, s.bz, s.valid ? 0x70EDCF : 0xFF8D87, now + 0.7D, alpha);
            }
            draw(fine);
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            pose.popPose();
        }
        // Labels are queued after the state reset and flushed together by endBatch below.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (Preview preview : previews) {
            S2CSelectionUpdate s = preview.selection;
            if (!preview.own) {
                // Shared previews get one owner-name label above point A, placed higher than the
                // own A/B labels.
                label(mc, event, s.ax + 0.5D, s.ay + 3.1D, s.az + 0.5D, Component.translatable("spixyadmin.claims.friend_preview", preview.owner), 0xFFA6D8F8, buffers);
                continue;
            }
            if (s.hasA) label(mc, event, s.ax + 0.5D, s.ay + 2.05D, s.az + 0.5D, Component.literal("A"), 0xFFB2D3FF, buffers);
            if (s.hasB) label(mc, event, s.bx + 0.5D, s.by + 2.05D, s.bz + 0.5D, Component.literal("B"), 0xFFB4F6E4, buffers);
        }
        buffers.endBatch();
    }

    // Tall selections are drawn as a band just above the marked points
    private static float base(S2CSelectionUpdate s) {
        // Selections more than 64 blocks tall use a band starting one block above the lower of A
        // and B, instead of starting at minY.
        return s.maxY - s.minY > 64 ? Math.min(s.ay, s.by) + 1.015F : s.minY + 0.015F;
    }

    private static float height(S2CSelectionUpdate s) {
        // Tall selections get a fixed 3.2. Otherwise the height runs from base to the top of maxY,
        // capped at 5. For minY 60 and maxY 62: base 60.015, height 2.985.
        return s.maxY - s.minY > 64 ? 3.2F : Math.min(5.0F, s.maxY + 1 - base(s));
    }

    private static int color(Preview preview) {
        // Invalid boxes are red whoever owns them; without a box, validity does not affect the
        // color.
        return preview.selection.hasBox && !preview.selection.valid ? 0xFF817B : (preview.own ? 0x55DDC0 : 0x7DBDED);
    }

    private static void pin(BufferBuilder b, Matrix4f m, int x, int y, int z, int c, double now, float a) {
        float topY = y + 1.045F;
        // The ring radius pulses between 0.615 and 0.665.
        float r = 0.64F + (float) Math.sin(now * 2.0D) * 0.025F;
        // 24 segments of 15 degrees form a full circle centered on the block, just above its top
        // face.
        for (int i = 0; i < 24; i++) {
            double a0 = i * Math.PI / 12.0D, a1 = (i + 1) * Math.PI / 12.0D;
            line(b, m, x + 0.5F + (float) Math.cos(a0) * r, topY, z + 0.5F + (float) Math.sin(a0) * r, x + 0.5F + (float) Math.cos(a1) * r, topY, z + 0.5F + (float) Math.sin(a1) * r, c, a);
        }
        // A stem rises from the ring to y+1.7. A diamond in the XY plane, 0.3 wide, spans y+1.45
        // to y+1.75.
        line(b, m, x + 0.5F, topY, z + 0.5F, x + 0.5F, y + 1.7F, z + 0.5F, c, a);
        float top = y + 1.75F, mid = y + 1.6F;
        line(b, m, x + 0.5F, top, z + 0.5F, x + 0.35F, mid, z + 0.5F, c, a);
        line(b, m, x + 0.35F, mid, z + 0.5F, x + 0.5F, y + 1.45F, z + 0.5F, c, a);
        line(b, m, x + 0.5F, y + 1.45F, z + 0.5F, x + 0.65F, mid, z + 0.5F, c, a);
        line(b, m, x + 0.65F, mid, z + 0.5F, x + 0.5F, top, z + 0.5F, c, a);
    }

    private static void label(Minecraft mc, RenderLevelStageEvent event, double x, double y, double z, Component label, int color, MultiBufferSource buffers) {
        // Distance is measured from the player, not the camera; labels beyond 48 blocks are
        // skipped.
        if (mc.player.distanceToSqr(x, y, z) > 48.0D * 48.0D) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        pose.translate(x - camera.x, y - camera.y, z - camera.z);
        pose.mulPose(event.getCamera().rotation());
        // Scale grows by 0.0025 per block, clamped to 0.035–0.10. It is 0.05 at 20 blocks, floored
        // below 14 and capped beyond 40.
        float scale = (float) Math.max(0.035D, Math.min(0.10D, Math.sqrt(mc.player.distanceToSqr(x, y, z)) * 0.0025D));
        // Negating X and Y keeps the text upright and unmirrored after the camera rotation.
        pose.scale(-scale, -scale, scale);
        // Centers the text horizontally, draws a translucent background, and passes
        // full-brightness packed light.
        mc.font.drawInBatch(label, -mc.font.width(label) / 2.0F, 0.0F, color, false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0x66202B33, 0xF000F0);
        pose.popPose();
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float x, float y, float z, int c, float a) {
        // Unpacks 0xRRGGBB into 0–1 channels; any high byte is ignored and alpha comes from the
        // parameter.
        b.addVertex(m, x, y, z).setColor((c >> 16 & 0xFF) / 255.0F, (c >> 8 & 0xFF) / 255.0F, (c & 0xFF) / 255.0F, a);
    }

    private static void line(BufferBuilder b, Matrix4f m, float x1, float y1, float z1, float x2, float y2, float z2, int c, float a) {
        vertex(b, m, x1, y1, z1, c, a);
        vertex(b, m, x2, y2, z2, c, a);
    }

    /**
     * Emits one vertical quad between the columns (x1,z1) and (x2,z2), going bottom, top, top,
     * bottom.
     */
    private static void wall(BufferBuilder b, Matrix4f m, float x1, float y1, float z1, float x2, float y2, float z2, int c, float a) {
        vertex(b, m, x1, y1, z1, c, a);
        vertex(b, m, x1, y2, z1, c, a);
        vertex(b, m, x2, y2, z2, c, a);
        vertex(b, m, x2, y1, z2, c, a);
    }

    /**
     * Builds four sides, two facing along Z at z1 and z2 and two facing along X at x1 and x2;
     * there is no top or bottom.
     */
    private static void walls(BufferBuilder b, Matrix4f m, float x1, float y1, float z1, float x2, float y2, float z2, int c, float a) {
        wall(b, m, x1, y1, z1, x2, y2, z1, c, a);
        wall(b, m, x1, y1, z2, x2, y2, z2, c, a);
        wall(b, m, x1, y1, z1, x1, y2, z2, c, a);
        wall(b, m, x2, y1, z1, x2, y2, z2, c, a);
    }

    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        // The null check skips the draw when build returns no mesh, as when no preview has a box.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }
}
