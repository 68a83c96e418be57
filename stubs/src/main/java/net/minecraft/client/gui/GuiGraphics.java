// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Draws nothing, but keeps every piece of text drawn in this frame with the place it landed on
 * screen (after the pose transform), so the host can print a frame and a test can click a label.
 */
public class GuiGraphics {
    /**
     * Text drawn this frame: its top-left corner and width in GUI pixels, the ARGB colour, and
     * whether that corner lay inside the scissor area in force (false = cut off).
     */
    public record Text(String text, int x, int y, int width, int color, boolean visible) {
    }

    /** This frame's text, in drawing order. */
    public final List<Text> texts = new ArrayList<>();

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public void flush() {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    /** Limits drawing to the rectangle, within any area already set. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peek();
        int[] area = outer == null ? new int[]{x1, y1, x2, y2}
                : new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return x;
        Vector3f at = new Vector3f(x, y, 0).mulPosition(pose.last().pose());
        int sx = Math.round(at.x), sy = Math.round(at.y);
        int width = font.width(text);
        if (!text.isEmpty()) {
            int[] area = scissors.peek();
            // Only the starting corner is tested, so text partly inside counts as wholly visible;
            // Minecraft clips per pixel.
            boolean visible = area == null || (sx >= area[0] && sx < area[2] && sy >= area[1] && sy < area[3]);
            texts.add(new Text(text, sx, sy, width, color, visible));
        }
        return x + width;
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /** The item's name as its tooltip, next to the mouse. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        // Only the name is drawn, with no box, unlike Minecraft, whose item tooltip also shows the
        // item's other lines.
        drawString(font, stack.getHoverName(), mouseX + 12, mouseY - 12, 0xFFFFFFFF, true);
    }

    /** The first visible text of this frame that contains the given part, or null. */
    public Text find(String part) {
        for (Text text : texts) {
            if (text.visible() && text.text().contains(part)) return text;
        }
        return null;
    }
}
