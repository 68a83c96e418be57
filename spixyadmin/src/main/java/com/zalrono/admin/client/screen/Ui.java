package com.zalrono.admin.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * Drawing helpers of the client screens and HUD layers, built from {@link GuiGraphics#fill} and
 * {@link GuiGraphics#fillGradient}. Every {@code rgb} argument is a 0xRRGGBB colour and the alpha
 * is applied here; {@link #fillRounded} alone takes a ready ARGB colour. The palette is read from
 * {@link Theme} at draw time, because callers apply the theme just before drawing.
 */
public final class Ui {

    private Ui() {
    }

    /** Icons drawn from rectangles on a 12 x 12 grid scaled to the requested size. */
    public enum Icon {
        BOLT, CHECK, CHEST, CLOCK, COMPASS, CPU, CROSS, DEATH, FLAG, HOME,
        LAYERS, PLUS, POWER, SCAN, SCROLL, SETTINGS, SHIELD, TRASH, USERS
    }

    /* ───────────────────────────────────────────── shapes ─── */

    /** Rounded rectangle through {@code fill}: the territory screens' own, which draws the same shapes. */
    public static void fillRounded(GuiGraphics g, int x, int y, int w, int h, int r, int argb) {
        com.zalrono.admin.territory.client.screen.Ui.fillRounded(g, x, y, w, h, r, argb);
    }

    /** Soft shadow under cards, popups and toasts: five widening low-alpha layers. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        com.zalrono.admin.territory.client.screen.Ui.shadow(g, x, y, w, h, alpha);
    }

    /** Main panel: shadow, border and the panel gradient at the theme's background opacity. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        shadow(g, x, y, w, h, alpha);
        fillRounded(g, x - 1, y - 1, w + 2, h + 2, Theme.RADIUS + 1, Theme.argb(alpha * 0.90f, Theme.BORDER));
        com.zalrono.admin.territory.client.screen.Ui.fillRoundedGradient(g, x, y, w, h, Theme.RADIUS,
                Theme.argb(alpha * Theme.BG_OPACITY, Theme.PANEL_TOP),
                Theme.argb(alpha * Theme.BG_OPACITY, Theme.PANEL_BOT));
        // A faint light line along the top edge.
        g.fill(x + Theme.RADIUS, y, x + w - Theme.RADIUS, y + 1, Theme.argb(alpha * 0.06f, 0xFFFFFF));
    }

    /** Card inside a panel; a highlighted card gets an accent border (and a glow with FX_GLOW). */
    public static void card(GuiGraphics g, int x, int y, int w, int h, float alpha, boolean highlighted) {
        if (highlighted && Theme.FX_GLOW) {
            fillRounded(g, x - 2, y - 2, w + 4, h + 4, 7, Theme.argb(alpha * 0.10f, Theme.ACCENT));
        }
        fillRounded(g, x - 1, y - 1, w + 2, h + 2, 6,
                Theme.argb(alpha * (highlighted ? 0.55f : 0.35f), highlighted ? Theme.ACCENT : Theme.BORDER));
        fillRounded(g, x, y, w, h, 5, Theme.argb(alpha * (Theme.LIGHT ? 0.75f : 0.60f), Theme.BTN));
    }

    /**
     * Fade from the panel colour to transparent over a scrolled list's edge: {@code top} fades
     * downwards from the top edge, otherwise upwards from the bottom edge.
     */
    public static void fadeMask(GuiGraphics g, int x, int y, int w, int h, boolean top, float alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (top) {
            g.fillGradient(x, y, x + w, y + h, Theme.argb(alpha, Theme.PANEL_TOP), Theme.argb(0f, Theme.PANEL_TOP));
        } else {
            g.fillGradient(x, y, x + w, y + h, Theme.argb(0f, Theme.PANEL_BOT), Theme.argb(alpha, Theme.PANEL_BOT));
        }
    }

    /** Scrollbar, drawn only when there is something to scroll. */
    public static void scrollbar(GuiGraphics g, int x, int top, int bottom, float scroll, float max, float alpha) {
        if (max <= 0f || alpha <= 0.02f) {
            return;
        }
        int height = bottom - top;
        if (height <= 0) {
            return;
        }
        // Thumb length is the visible share of the content, never under 12 px.
        float visible = height / (height + max);
        int thumb = Math.max(12, Math.round(height * visible));
        float progress = Anim.clamp01(scroll / max);
        int thumbY = top + Math.round((height - thumb) * progress);
        fillRounded(g, x, top, 2, height, 1, Theme.argb(alpha * 0.14f, Theme.TEXT_FAINT));
        fillRounded(g, x, thumbY, 2, thumb, 1, Theme.argb(alpha * 0.70f, Theme.ACCENT));
    }

    /* ───────────────────────────────────────────── text ─── */

    public static void label(GuiGraphics g, Font font, Component text, int x, int y, int rgb, float alpha) {
        g.drawString(font, text, x, y, Theme.argb(alpha, rgb), false);
    }

    public static void labelRight(GuiGraphics g, Font font, Component text, int rightX, int y, int rgb, float alpha) {
        g.drawString(font, text, rightX - font.width(text), y, Theme.argb(alpha, rgb), false);
    }

    /** Section title with a thin rule running to the right edge of {@code w}. */
    public static void sectionHeader(GuiGraphics g, Font font, Component text, int x, int y, int w, float alpha) {
        g.drawString(font, text, x + 2, y + 2, Theme.argb(alpha, Theme.TEXT_DIM), false);
        int lineX = x + 2 + font.width(text) + 6;
        if (lineX < x + w) {
            g.fill(lineX, y + 6, x + w, y + 7, Theme.argb(alpha * 0.5f, Theme.BORDER));
        }
    }

    /** Pill 12 px high: tinted background, text in the colour itself at +5/+2. */
    public static void chip(GuiGraphics g, Font font, Component text, int x, int y, int rgb, float alpha) {
        fillRounded(g, x, y, chipWidth(font, text), 12, 6, Theme.argb(alpha * 0.18f, rgb));
        g.drawString(font, text, x + 5, y + 2, Theme.argb(alpha, rgb), false);
    }

    public static int chipWidth(Font font, Component text) {
        return font.width(text) + 10;
    }

    /** Tooltip box near the cursor, moved to stay inside the screen. */
    public static void tooltip(GuiGraphics g, Font font, List<Component> lines, int mx, int my, int screenW, int screenH) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (Component line : lines) {
            w = Math.max(w, font.width(line));
        }
        w += 12;
        int h = lines.size() * 10 + 8;
        int x = mx + 10;
        int y = my + 10;
        // Flipped to the other side of the cursor where it would leave the screen.
        if (x + w > screenW - 4) {
            x = Math.max(4, mx - 10 - w);
        }
        if (y + h > screenH - 4) {
            y = Math.max(4, my - 10 - h);
        }
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 400f);
        shadow(g, x, y, w, h, 1f);
        fillRounded(g, x - 1, y - 1, w + 2, h + 2, 5, Theme.argb(0.95f, Theme.BORDER));
        fillRounded(g, x, y, w, h, 4, Theme.argb(0.97f, Theme.PANEL_BOT));
        int ly = y + 5;
        for (int i = 0; i < lines.size(); i++, ly += 10) {
            g.drawString(font, lines.get(i), x + 6, ly, Theme.argb(1f, i == 0 ? Theme.TEXT : Theme.TEXT_DIM), false);
        }
        g.pose().popPose();
    }

    /* ───────────────────────────────────────────── controls ─── */

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Button.
     *
     * @param hover   0..1 hover amount
     * @param primary accent-filled instead of neutral
     * @param enabled a disabled button is dimmed and ignores hover
     */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, Component text,
                              float hover, float alpha, boolean primary, boolean enabled) {
        button(g, font, x, y, w, h, text, hover, alpha, primary, enabled, false);
    }

    /** Button as above; {@code pressed} sinks it by one pixel while the mouse is held on it. */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, Component text,
                              float hover, float alpha, boolean primary, boolean enabled, boolean pressed) {
        float a = enabled ? alpha : alpha * 0.45f;
        float hv = enabled ? Anim.clamp01(hover) : 0f;
        int base = primary ? Theme.ACCENT_SOFT : Theme.BTN;
        int hot = primary ? Theme.ACCENT : Theme.BTN_HOT;
        if (primary && enabled && Theme.FX_GLOW && hv > 0.02f) {
            fillRounded(g, x - 2, y - 2, w + 4, h + 4, 6, Theme.argb(a * 0.22f * hv, Theme.ACCENT));
        }
        int dy = pressed ? 1 : 0;
        fillRounded(g, x, y + dy, w, h - dy, 4, Theme.argb(a * (0.85f + 0.11f * hv), Theme.mix(base, hot, hv)));
        if (!pressed) {
            fillRounded(g, x + 1, y, w - 2, 1, 0, Theme.argb(a * 0.12f, 0xFFFFFF));
        }
        int textColor = !enabled ? Theme.TEXT_FAINT : (primary ? 0xFFFFFF : Theme.mix(Theme.TEXT_DIM, Theme.TEXT, 0.6f + 0.4f * hv));
        g.drawString(font, text, x + (w - font.width(text)) / 2, y + dy + (h - 8) / 2 + 1,
                Theme.argb(a, textColor), false);
    }

    /** Destructive-action button in the danger colour. */
    public static void buttonDanger(GuiGraphics g, Font font, int x, int y, int w, int h, Component text,
                                    float hover, float alpha, boolean enabled) {
        float a = enabled ? alpha : alpha * 0.45f;
        float hv = enabled ? Anim.clamp01(hover) : 0f;
        if (enabled && Theme.FX_GLOW && hv > 0.02f) {
            fillRounded(g, x - 2, y - 2, w + 4, h + 4, 6, Theme.argb(a * 0.20f * hv, Theme.DANGER));
        }
        fillRounded(g, x, y, w, h, 4, Theme.argb(a * (0.85f + 0.11f * hv),
                Theme.mix(Theme.mix(Theme.BTN, Theme.DANGER, 0.30f), Theme.DANGER, hv * 0.7f)));
        fillRounded(g, x + 1, y, w - 2, 1, 0, Theme.argb(a * 0.12f, 0xFFFFFF));
        int textColor = !enabled ? Theme.TEXT_FAINT : (hv > 0.3f ? 0xFFFFFF : Theme.mix(Theme.DANGER, 0xFFFFFF, 0.55f));
        g.drawString(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2 + 1,
                Theme.argb(a, textColor), false);
    }

    /**
     * Switch 26 x 13.
     *
     * @param knob01 knob position, 0 = off .. 1 = on (animated by the caller)
     */
    public static void toggle(GuiGraphics g, int x, int y, float knob01, boolean on, float hover, float alpha) {
        float k = Anim.clamp01(knob01);
        float hv = Anim.clamp01(hover);
        if (hv > 0.02f) {
            fillRounded(g, x - 1, y - 1, 28, 15, 7, Theme.argb(alpha * 0.25f * hv, on ? Theme.ACCENT : Theme.BORDER));
        }
        fillRounded(g, x, y, 26, 13, 6, Theme.argb(alpha * 0.95f, Theme.mix(Theme.BTN_HOT, Theme.ACCENT, k)));
        int kx = x + 2 + Math.round(k * 13f);
        fillRounded(g, kx, y + 2, 9, 9, 4, Theme.argb(alpha, Theme.mix(Theme.TEXT_DIM, 0xFFFFFF, k)));
    }

    /* ───────────────────────────────────────────── indicators ─── */

    /**
     * Progress bar. The fraction is clamped (it may exceed 1). With {@code nowMs >= 0} and
     * animations on, a light sheen runs along the filled part; -1 draws it still.
     */
    public static void progressBar(GuiGraphics g, int x, int y, int w, int h, float fraction, float alpha,
                                   int rgb, long nowMs) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int r = h / 2;
        fillRounded(g, x, y, w, h, r, Theme.argb(alpha * 0.20f, Theme.TEXT_FAINT));
        int fw = Math.round(w * Anim.clamp01(fraction));
        if (fw <= 0) {
            return;
        }
        fillRounded(g, x, y, fw, h, Math.min(r, fw / 2), Theme.argb(alpha * 0.95f, rgb));
        if (nowMs >= 0 && Theme.FX_ANIMATIONS && fw > 6) {
            int sheen = 16;
            float t = (nowMs % 1600L) / 1600f;
            int sx = x - sheen + Math.round(t * (fw + sheen));
            int from = Math.max(x, sx);
            int to = Math.min(x + fw, sx + sheen);
            if (to > from) {
                g.fill(from, y, to, y + h, Theme.argb(alpha * 0.30f, 0xFFFFFF));
            }
        }
    }

    /** Presence dot 4 x 4; with a time ({@code now >= 0}) and animations on it sends out a pulse. */
    public static void liveDot(GuiGraphics g, int x, int y, int rgb, long now, float alpha) {
        if (now >= 0 && Theme.FX_ANIMATIONS) {
            float p = (now % 1400L) / 1400f;
            int grow = Math.round(p * 3f);
            fillRounded(g, x - grow, y - grow, 4 + grow * 2, 4 + grow * 2, 1 + grow,
                    Theme.argb(alpha * 0.45f * (1f - p), rgb));
        }
        fillRounded(g, x, y, 4, 4, 1, Theme.argb(alpha, rgb));
    }

    /** Loading placeholder: three bars (36 px high in all) that breathe while animations are on. */
    public static void skeleton(GuiGraphics g, int x, int y, int w, long now, float alpha) {
        float pulse = Theme.FX_ANIMATIONS ? 0.5f + 0.5f * (float) Math.sin(now / 300.0) : 0.5f;
        int color = Theme.argb(alpha * (0.10f + 0.10f * pulse), Theme.TEXT_DIM);
        fillRounded(g, x, y, w, 8, 3, color);
        fillRounded(g, x, y + 14, Math.round(w * 0.75f), 8, 3, color);
        fillRounded(g, x, y + 28, Math.round(w * 0.5f), 8, 3, color);
    }

    /** Stat tile: value on top in {@code rgb}, label under it. */
    public static void statTile(GuiGraphics g, Font font, int x, int y, int w, int h, Component label,
                                String value, int rgb, float hover, float alpha) {
        float hv = Anim.clamp01(hover);
        card(g, x, y, w, h, alpha, hv > 0.3f);
        if (hv > 0.02f) {
            fillRounded(g, x, y, w, h, 5, Theme.argb(alpha * 0.08f * hv, Theme.ACCENT));
        }
        String shown = value == null ? "" : value;
        if (font.width(shown) > w - 16) {
            shown = font.plainSubstrByWidth(shown, Math.max(0, w - 16));
        }
        g.drawString(font, shown, x + 8, y + h / 2 - 10, Theme.argb(alpha, rgb), false);
        g.drawString(font, label, x + 8, y + h / 2 + 3, Theme.argb(alpha * 0.9f, Theme.TEXT_FAINT), false);
    }

    /** Empty list notice centred in the area: icon, title and the hint wrapped under it. */
    public static void emptyState(GuiGraphics g, Font font, Icon icon, int x, int y, int w, int h,
                                  Component title, Component hint, float alpha) {
        List<String> hintLines = hint == null ? List.of() : wrap(font, hint.getString(), Math.max(40, w - 40));
        int blockH = 22 + 8 + 10 + hintLines.size() * 10;
        int top = y + Math.max(0, (h - blockH) / 2);
        int cx = x + w / 2;
        fillRounded(g, cx - 16, top - 5, 32, 32, 10, Theme.argb(alpha * 0.10f, Theme.ACCENT));
        icon(g, icon, cx - 11, top, 22, Theme.ACCENT, alpha * 0.9f);
        int ty = top + 30;
        if (title != null) {
            g.drawString(font, title, cx - font.width(title) / 2, ty, Theme.argb(alpha, Theme.TEXT), false);
        }
        ty += 12;
        for (String line : hintLines) {
            g.drawString(font, line, cx - font.width(line) / 2, ty, Theme.argb(alpha * 0.9f, Theme.TEXT_FAINT), false);
            ty += 10;
        }
    }

    /** Word wrap of plain text by the font's width. */
    private static List<String> wrap(Font font, String text, int maxW) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.width(next) > maxW) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (line.length() > 0) {
            out.add(line.toString());
        }
        return out;
    }

    /* ───────────────────────────────────────────── people ─── */

    /**
     * The player's skin face when the player is in the connection's player list; otherwise the
     * letter avatar of {@link #avatar}.
     */
    public static void playerHead(GuiGraphics g, Font font, UUID id, String name, int x, int y, int size,
                                  int rgb, float alpha) {
        PlayerInfo info = findPlayer(id);
        if (info == null) {
            avatar(g, font, name, x, y, size, rgb, alpha);
            return;
        }
        fillRounded(g, x - 1, y - 1, size + 2, size + 2, 2, Theme.argb(alpha * 0.6f, rgb));
        PlayerFaceRenderer.draw(g, info.getSkin().texture(), x, y, size);
    }

    private static PlayerInfo findPlayer(UUID id) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null || id == null) {
            return null;
        }
        for (PlayerInfo info : conn.getListedOnlinePlayers()) {
            if (id.equals(info.getProfile().getId())) {
                return info;
            }
        }
        return null;
    }

    /** Letter avatar: a tinted square with the name's first letter. */
    public static void avatar(GuiGraphics g, Font font, String name, int x, int y, int size, int rgb, float alpha) {
        fillRounded(g, x, y, size, size, Math.max(1, size / 4), Theme.argb(alpha * 0.28f, rgb));
        String letter = name == null || name.isEmpty() ? "?"
                : new String(Character.toChars(Character.toUpperCase(name.codePointAt(0))));
        g.drawString(font, letter, x + (size - font.width(letter) + 1) / 2, y + (size - 8) / 2 + 1,
                Theme.argb(alpha, rgb), false);
    }

    /* ───────────────────────────────────────────── icons ─── */

    /** Draws {@code icon} in a {@code size} x {@code size} square at x, y. */
    public static void icon(GuiGraphics g, Icon icon, int x, int y, int size, int rgb, float alpha) {
        if (icon == null || size <= 0) {
            return;
        }
        int c = Theme.argb(alpha, rgb);
        switch (icon) {
            case BOLT -> {
                cell(g, x, y, size, 6, 0, 9, 2, c);
                cell(g, x, y, size, 5, 2, 8, 4, c);
                cell(g, x, y, size, 4, 4, 7, 6, c);
                cell(g, x, y, size, 3, 6, 9, 7, c);
                cell(g, x, y, size, 5, 7, 8, 9, c);
                cell(g, x, y, size, 4, 9, 7, 11, c);
                cell(g, x, y, size, 3, 11, 5, 12, c);
            }
            case CHECK -> {
                cell(g, x, y, size, 1, 6, 3, 8, c);
                cell(g, x, y, size, 3, 8, 5, 10, c);
                cell(g, x, y, size, 5, 6, 7, 8, c);
                cell(g, x, y, size, 7, 4, 9, 6, c);
                cell(g, x, y, size, 9, 2, 11, 4, c);
            }
            case CHEST -> {
                frame(g, x, y, size, 1, 2, 11, 11, c);
                cell(g, x, y, size, 1, 5, 11, 6, c);
                cell(g, x, y, size, 5, 4, 7, 8, c);
            }
            case CLOCK -> {
                ring(g, x, y, size, c);
                cell(g, x, y, size, 5, 3, 7, 7, c);
                cell(g, x, y, size, 7, 5, 9, 7, c);
            }
            case COMPASS -> {
                ring(g, x, y, size, c);
                cell(g, x, y, size, 7, 3, 9, 5, c);
                cell(g, x, y, size, 5, 5, 7, 7, c);
                cell(g, x, y, size, 3, 7, 5, 9, c);
            }
            case CPU -> {
                frame(g, x, y, size, 3, 3, 9, 9, c);
                cell(g, x, y, size, 5, 5, 7, 7, c);
                cell(g, x, y, size, 1, 4, 3, 5, c);
                cell(g, x, y, size, 1, 7, 3, 8, c);
                cell(g, x, y, size, 9, 4, 11, 5, c);
                cell(g, x, y, size, 9, 7, 11, 8, c);
                cell(g, x, y, size, 4, 1, 5, 3, c);
                cell(g, x, y, size, 7, 1, 8, 3, c);
                cell(g, x, y, size, 4, 9, 5, 11, c);
                cell(g, x, y, size, 7, 9, 8, 11, c);
            }
            case CROSS -> {
                for (int i = 0; i < 9; i++) {
                    cell(g, x, y, size, 1 + i, 1 + i, 3 + i, 2 + i, c);
                    cell(g, x, y, size, 9 - i, 1 + i, 11 - i, 2 + i, c);
                }
            }
            case DEATH -> {
                // Skull: the eyes are the gaps left in the head.
                cell(g, x, y, size, 3, 1, 9, 2, c);
                cell(g, x, y, size, 2, 2, 10, 4, c);
                cell(g, x, y, size, 2, 4, 3, 6, c);
                cell(g, x, y, size, 5, 4, 7, 6, c);
                cell(g, x, y, size, 9, 4, 10, 6, c);
                cell(g, x, y, size, 2, 6, 10, 8, c);
                cell(g, x, y, size, 3, 8, 9, 9, c);
                cell(g, x, y, size, 3, 9, 4, 11, c);
                cell(g, x, y, size, 5, 9, 7, 11, c);
                cell(g, x, y, size, 8, 9, 9, 11, c);
            }
            case FLAG -> {
                cell(g, x, y, size, 2, 1, 3, 12, c);
                cell(g, x, y, size, 3, 1, 10, 3, c);
                cell(g, x, y, size, 3, 3, 8, 5, c);
                cell(g, x, y, size, 3, 5, 10, 7, c);
            }
            case HOME -> {
                cell(g, x, y, size, 5, 1, 7, 2, c);
                cell(g, x, y, size, 4, 2, 8, 3, c);
                cell(g, x, y, size, 3, 3, 9, 4, c);
                cell(g, x, y, size, 2, 4, 10, 5, c);
                cell(g, x, y, size, 1, 5, 11, 6, c);
                cell(g, x, y, size, 2, 6, 5, 11, c);
                cell(g, x, y, size, 7, 6, 10, 11, c);
                cell(g, x, y, size, 5, 6, 7, 8, c);
            }
            case LAYERS -> {
                cell(g, x, y, size, 3, 1, 9, 3, c);
                cell(g, x, y, size, 2, 5, 10, 7, c);
                cell(g, x, y, size, 1, 9, 11, 11, c);
            }
            case PLUS -> {
                cell(g, x, y, size, 5, 1, 7, 11, c);
                cell(g, x, y, size, 1, 5, 11, 7, c);
            }
            case POWER -> {
                cell(g, x, y, size, 5, 0, 7, 6, c);
                cell(g, x, y, size, 2, 3, 3, 9, c);
                cell(g, x, y, size, 9, 3, 10, 9, c);
                cell(g, x, y, size, 3, 2, 4, 3, c);
                cell(g, x, y, size, 8, 2, 9, 3, c);
                cell(g, x, y, size, 3, 9, 4, 10, c);
                cell(g, x, y, size, 8, 9, 9, 10, c);
                cell(g, x, y, size, 4, 10, 8, 11, c);
            }
            case SCAN -> {
                cell(g, x, y, size, 1, 1, 4, 2, c);
                cell(g, x, y, size, 1, 1, 2, 4, c);
                cell(g, x, y, size, 8, 1, 11, 2, c);
                cell(g, x, y, size, 10, 1, 11, 4, c);
                cell(g, x, y, size, 1, 10, 4, 11, c);
                cell(g, x, y, size, 1, 8, 2, 11, c);
                cell(g, x, y, size, 8, 10, 11, 11, c);
                cell(g, x, y, size, 10, 8, 11, 11, c);
                cell(g, x, y, size, 3, 5, 9, 7, c);
            }
            case SCROLL -> {
                frame(g, x, y, size, 2, 1, 10, 11, c);
                cell(g, x, y, size, 4, 3, 8, 4, c);
                cell(g, x, y, size, 4, 5, 8, 6, c);
                cell(g, x, y, size, 4, 7, 7, 8, c);
            }
            case SETTINGS -> {
                frame(g, x, y, size, 3, 3, 9, 9, c);
                cell(g, x, y, size, 5, 1, 7, 3, c);
                cell(g, x, y, size, 5, 9, 7, 11, c);
                cell(g, x, y, size, 1, 5, 3, 7, c);
                cell(g, x, y, size, 9, 5, 11, 7, c);
            }
            case SHIELD -> {
                cell(g, x, y, size, 2, 1, 10, 7, c);
                cell(g, x, y, size, 3, 7, 9, 9, c);
                cell(g, x, y, size, 4, 9, 8, 10, c);
                cell(g, x, y, size, 5, 10, 7, 11, c);
            }
            case TRASH -> {
                cell(g, x, y, size, 4, 1, 8, 2, c);
                cell(g, x, y, size, 1, 2, 11, 3, c);
                cell(g, x, y, size, 2, 4, 3, 11, c);
                cell(g, x, y, size, 9, 4, 10, 11, c);
                cell(g, x, y, size, 2, 10, 10, 11, c);
                cell(g, x, y, size, 5, 5, 6, 9, c);
                cell(g, x, y, size, 7, 5, 8, 9, c);
            }
            case USERS -> {
                cell(g, x, y, size, 2, 1, 5, 4, c);
                cell(g, x, y, size, 1, 5, 6, 9, c);
                cell(g, x, y, size, 7, 2, 10, 5, c);
                cell(g, x, y, size, 7, 6, 11, 10, c);
            }
        }
    }

    /** Fills grid cells c0..c1 x r0..r1 (12 x 12 grid) of an icon square; at least 1 px each way. */
    private static void cell(GuiGraphics g, int x, int y, int size, int c0, int r0, int c1, int r1, int color) {
        int x0 = x + Math.round(c0 * size / 12f);
        int y0 = y + Math.round(r0 * size / 12f);
        int x1 = Math.max(x0 + 1, x + Math.round(c1 * size / 12f));
        int y1 = Math.max(y0 + 1, y + Math.round(r1 * size / 12f));
        g.fill(x0, y0, x1, y1, color);
    }

    /** One-cell outline of grid rectangle c0..c1 x r0..r1. */
    private static void frame(GuiGraphics g, int x, int y, int size, int c0, int r0, int c1, int r1, int color) {
        cell(g, x, y, size, c0, r0, c1, r0 + 1, color);
        cell(g, x, y, size, c0, r1 - 1, c1, r1, color);
        cell(g, x, y, size, c0, r0 + 1, c0 + 1, r1 - 1, color);
        cell(g, x, y, size, c1 - 1, r0 + 1, c1, r1 - 1, color);
    }

    /** Round outline filling the icon square. */
    private static void ring(GuiGraphics g, int x, int y, int size, int color) {
        cell(g, x, y, size, 3, 1, 9, 2, color);
        cell(g, x, y, size, 3, 10, 9, 11, color);
        cell(g, x, y, size, 1, 3, 2, 9, color);
        cell(g, x, y, size, 10, 3, 11, 9, color);
        cell(g, x, y, size, 2, 2, 3, 3, color);
        cell(g, x, y, size, 9, 2, 10, 3, color);
        cell(g, x, y, size, 2, 9, 3, 10, color);
        cell(g, x, y, size, 9, 9, 10, 10, color);
    }
}
