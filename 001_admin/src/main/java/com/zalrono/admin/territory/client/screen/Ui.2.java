package com.zalrono.admin.territory.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Drawing primitives. Rounded shapes are composed from flat rectangles
 * so panels, buttons, toggles and bars all share one look.
 */
public final class Ui {
    private Ui() {
    }

    /** Fill a round-cornered rectangle via three spans. */
    public static void fillRounded(GuiGraphics g, int x, int y, int w, int h, int radius, int argb) {
        // Empty or negative sizes draw nothing instead of producing inverted rectangles.
        if (w <= 0 || h <= 0) {
            return;
        }
        // A radius too large for the box falls back to a square fill rather than spans that would
        // overlap or invert.
        if (radius <= 0 || radius * 2 > w || radius * 2 > h) {
            g.m_280509_(x, y, x + w, y + h, argb);
            return;
        }
        // A full-height centre span plus two shorter side spans leaves the four radius-sized
        // corners empty, which reads as rounding.
        g.m_280509_(x + radius, y, x + w - radius, y + h, argb);
        g.m_280509_(x, y + radius, x + radius, y + h - radius, argb);
        g.m_280509_(x + w - radius, y + radius, x + w, y + h - radius, argb);
    }

    /** Top-to-bottom gradient; the side strips use the blended midpoint color. */
    public static void fillRoundedGradient(GuiGraphics g, int x, int y, int w, int h, int radius,
                                           int topArgb, int bottomArgb) {
        // Unlike fillRounded there is no early return for empty sizes; the same radius rule picks
        // a square gradient instead.
        if (radius <= 0 || radius * 2 > w || radius * 2 > h) {
            g.m_280024_(x, y, x + w, y + h, topArgb, bottomArgb);
            return;
        }
        g.m_280024_(x + radius, y, x + w - radius, y + h, topArgb, bottomArgb);
        // Flat side strips cannot carry a gradient, so they use the average of the two colours as
        // an approximation.
        int midArgb = blend(topArgb, bottomArgb);
        g.m_280509_(x, y + radius, x + radius, y + h - radius, midArgb);
        g.m_280509_(x + w - radius, y + radius, x + w, y + h - radius, midArgb);
    }

    private static int blend(int a, int b) {
        // Alpha uses unsigned shift so a top byte above 127 averages correctly instead of going
        // negative.
        return (((a >>> 24) + (b >>> 24)) / 2) << 24
                | (((a >> 16 & 255) + (b >> 16 & 255)) / 2) << 16
                | (((a >> 8 & 255) + (b >> 8 & 255)) / 2) << 8
                | ((a & 255) + (b & 255)) / 2;
    }

    /** Soft drop shadow approximated with expanding translucent rings. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // Five nested rings are drawn largest first; each adds 4.5% black, so overlap darkens
        // toward the panel edge.
        for (int s = 5; s >= 1; s--) {
            fillRounded(g, x - s, y - s, w + 2 * s, h + 2 * s, Theme.RADIUS + s,
                    Theme.argb(0.045f * alpha, 0x000000));
        }
    }

    /** Panel: shadow + 1px border + gradient fill, alpha-faded in. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        shadow(g, x, y, w, h, alpha);
        // The border is the panel grown by one pixel each side and drawn first, so the fill covers
        // all but a 1px rim.
        fillRounded(g, x - 1, y - 1, w + 2, h + 2, Theme.RADIUS + 1, Theme.argb(0.9f * alpha, Theme.BORDER));
        fillRoundedGradient(g, x, y, w, h, Theme.RADIUS,
                Theme.argb(0.98f * alpha, Theme.PANEL_TOP),
                Theme.argb(0.98f * alpha, Theme.PANEL_BOT));
    }

    /**
     * Button: soft fill that warms toward the accent on hover, a top
     * highlight edge, centered label. {@code t} is the 0..1 hover progress.
     */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                              Component label, float t, float alpha, boolean active, boolean enabled) {
        // Disabled buttons fade to 45% and ignore hover progress so they never light up.
        float a = alpha * (enabled ? 1.0f : 0.45f);
        int fill = active ? Theme.mix(Theme.ACCENT_SOFT, Theme.ACCENT, enabled ? t : 0.0f)
                          : Theme.mix(0x222733, 0x2E3340, enabled ? t : 0.0f);
        fillRounded(g, x, y, w, h, 4, Theme.argb(a * (active ? 0.96f : 0.85f), fill));
        fillRounded(g, x, y, w, 1, 1, Theme.argb(a * 0.12f, 0xFFFFFF));
        int labelColor = active ? 0xFFFFFF : (enabled ? Theme.TEXT : Theme.TEXT_FAINT);
        // Text is centred assuming an 8px font height, then nudged down one pixel.
        g.m_280614_(font, label, x + (w - font.m_92852_(label)) / 2, y + (h - 8) / 2 + 1,
                Theme.argb(a, labelColor), false);
    }

    /** Plain text label with its top-left corner at x/y. */
    public static void label(GuiGraphics g, Font font, Component text, int x, int y, int argb, float alpha) {
        g.m_280614_(font, text, x, y, Theme.argb(alpha, argb), false);
    }

    /** Right-aligned variant ending at {@code rightX}. */
    public static void labelRight(GuiGraphics g, Font font, Component text, int rightX, int y, int argb, float alpha) {
        int w = font.m_92852_(text);
        g.m_280614_(font, text, rightX - w, y, Theme.argb(alpha, argb), false);
    }

    /**
     * Thin vertical scrollbar. Only drawn when content overflows; thumb
     * size reflects the visible fraction.
     */
    public static void scrollbar(GuiGraphics g, int x, int top, int bottom,
                                 float scroll, float maxScroll, float alpha) {
        // Nearly invisible scrollbars are skipped, as are bars with nothing to scroll.
        if (maxScroll <= 0.0f || alpha <= 0.02f) {
            return;
        }
        int track = bottom - top;
        if (track <= 0) {
            return;
        }
        // Thumb share is visible over total content, e.g. track 100 and maxScroll 300 gives 25px,
        // never under 12px.
        int thumb = Math.max(12, Math.round(track * (track / (track + maxScroll))));
        float frac = Math.max(0.0f, Math.min(1.0f, scroll / maxScroll));
        int thumbY = top + Math.round((track - thumb) * frac);
        fillRounded(g, x, top, 2, track, 1, Theme.argb(0.14f * alpha, 0xFFFFFF));
        fillRounded(g, x, thumbY, 2, thumb, 1, Theme.argb(0.6f * alpha, Theme.ACCENT));
    }

    /** Mouse hit test in GUI coordinates. */
    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Edges are half-open: the right and bottom boundary pixels belong to the next area.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
