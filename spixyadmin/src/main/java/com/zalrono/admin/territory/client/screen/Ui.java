package com.zalrono.admin.territory.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Prymitywy rysowania GUI: zaokraglone panele, przyciski, etykiety i scrollbar,
 * skladane z {@link GuiGraphics#fill} i {@link GuiGraphics#fillGradient}.
 */
public final class Ui {

    private Ui() {
    }

    /** Scrollbar rysowany tylko gdy jest co przewijac; poza tym znika bez sladu. */
    public static void scrollbar(GuiGraphics g, int x, int top, int bottom, float scroll, float maxScroll, float ap) {
        // Also hidden while nearly fully transparent during fade animations.
        if (maxScroll <= 0f || ap <= 0.02f) {
            return;
        }
        int height = bottom - top;
        if (height <= 0) {
            return;
        }
        // Share of content that is visible: height 100 and maxScroll 300 give 0.25, so a 25 pixel
        // thumb.
        float visible = height / (height + maxScroll);
        // The thumb never drops below 12 pixels, so very long content still leaves a grabbable
        // bar.
        int thumb = Math.max(12, Math.round(height * visible));
        // Clamped so overscroll or a negative scroll keeps the thumb inside the track.
        float progress = Math.max(0f, Math.min(1f, scroll / maxScroll));
        int thumbY = top + Math.round((height - thumb) * progress);
        fillRounded(g, x, top, 2, height, 1, Theme.argb(ap * 0.14f, 0xFFFFFF));
        fillRounded(g, x, thumbY, 2, thumb, 1, Theme.argb(ap * 0.60f, Theme.ACCENT));
    }

    /**
     * Zaokraglony prostokat przez {@code fill}: korpus + dwa boczne paski.
     * Przy zbyt duzym promieniu rysuje zwykly prostokat.
     */
    public static void fillRounded(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // A radius over half the width or height would make strips overlap or invert, so a plain
        // rectangle is drawn instead.
        if (r <= 0 || r * 2 > w || r * 2 > h) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        // The body spans full height between the corners and the side strips skip r rows top and
        // bottom, leaving the corners empty.
        g.fill(x + r, y, x + w - r, y + h, color);
        g.fill(x, y + r, x + r, y + h - r, color);
        g.fill(x + w - r, y + r, x + w, y + h - r, color);
    }

    /** Zaokraglony prostokat z pionowym gradientem: srodkowy pas z gradientem + boczne paski w usrednionym kolorze. */
    public static void fillRoundedGradient(GuiGraphics g, int x, int y, int w, int h, int r, int colorTop, int colorBottom) {
        // Unlike fillRounded there is no check for zero or negative size here.
        if (r <= 0 || r * 2 > w || r * 2 > h) {
            g.fillGradient(x, y, x + w, y + h, colorTop, colorBottom);
            return;
        }
        g.fillGradient(x + r, y, x + w - r, y + h, colorTop, colorBottom);
        // Side strips cannot carry the gradient, so they use the average of the two colours.
        int mid = blend(colorTop, colorBottom);
        g.fill(x, y + r, x + r, y + h - r, mid);
        g.fill(x + w - r, y + r, x + w, y + h - r, mid);
    }

    private static int blend(int a, int b) {
        // Alpha is summed unsigned with >>> before halving, so values above 0x7F do not turn
        // negative.
        int aa = (a >>> 24) + (b >>> 24);
        int ra = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
        int ga = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
        int ba = (((a) & 0xFF) + ((b) & 0xFF)) / 2;
        return ((aa / 2) << 24) | (ra << 16) | (ga << 8) | ba;
    }

    /** Prosta miekka poswiata pod kartami i popupami. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // Five layers drawn from the widest inwards; overlapping low alpha makes the shadow darker
        // near the edge.
        for (int i = 5; i >= 1; i--) {
            fillRounded(g, x - i, y - i, w + i * 2, h + i * 2, 6 + i, Theme.argb(alpha * 0.045f, 0x000000));
        }
    }

    /** Karta: poswiata + ramka + wypelnienie gradientowe. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, float ap) {
        shadow(g, x, y, w, h, ap);
        fillRounded(g, x - 1, y - 1, w + 2, h + 2, 7, Theme.argb(ap * 0.90f, Theme.BORDER));
        fillRoundedGradient(g, x, y, w, h, Theme.RADIUS,
                Theme.argb(ap * 0.98f, Theme.PANEL_TOP), Theme.argb(ap * 0.98f, Theme.PANEL_BOT));
    }

    /**
     * Przycisk ze stanami hover/wlaczony.
     *
     * @param fill  0..1 udzial koloru akcentu w tle (tylko gdy przycisk wlaczony)
     * @param ap    wspolna alfa animacji
     * @param active przycisk wyrozniony kolorem akcentu
     * @param on    przycisk aktywny; nieaktywny jest przygaszony
     */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, Component text,
                              float fill, float ap, boolean active, boolean on) {
        // A disabled button keeps 45 percent of the animation alpha.
        float a = on ? ap : ap * 0.45f;
        fillRounded(g, x, y, w, h, 4, Theme.argb(a * (active ? 0.96f : 0.85f),
                Theme.mix(active ? Theme.ACCENT_SOFT : 0x222733, active ? Theme.ACCENT : 0x2E3340, on ? fill : 0f)));
        fillRounded(g, x, y, w, 1, 1, Theme.argb(a * 0.12f, 0xFFFFFF));
        int textColor = active ? 0xFFFFFF : (on ? Theme.TEXT : Theme.TEXT_FAINT);
        // Text is centred assuming an 8 pixel glyph height, shifted down by one pixel.
        g.drawString(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2 + 1,
                Theme.argb(a, textColor), false);
    }

    public static void label(GuiGraphics g, Font font, Component text, int x, int y, int color, float ap) {
        g.drawString(font, text, x, y, Theme.argb(ap, color), false);
    }

    public static void labelRight(GuiGraphics g, Font font, Component text, int rightX, int y, int color, float ap) {
        g.drawString(font, text, rightX - font.width(text), y, Theme.argb(ap, color), false);
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // The rectangle is half-open: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
