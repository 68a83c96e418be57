package com.zalrono.admin.territory.client.screen;

import com.zalrono.admin.territory.core.region.RegionType;

/**
 * The Adventure look: restrained navy panels, a single blue accent,
 * gold reserved for the safezone. Colors are 24-bit RGB ints; combine
 * them with an alpha via {@link #argb}.
 */
public final class Theme {
    private Theme() {
    }

    // --- surfaces --------------------------------------------------------

    /** Panel gradient top (RGB). */
    public static final int PANEL_TOP = 0x191C26;
    /** Panel gradient bottom (RGB). */
    public static final int PANEL_BOT = 0x12141B;
    /** 1px panel border. */
    public static final int BORDER = 0x2A2E3A;
    /** Lifted border (hover / focus frames). */
    public static final int BORDER_HI = 0x3C4254;

    // --- accent ----------------------------------------------------------

    /** The single interactive accent. */
    public static final int ACCENT = 0x35C8FF;
    /** Muted accent for fills, tracks and rings. */
    public static final int ACCENT_SOFT = 0x207EA6;

    // --- text & semantics ------------------------------------------------

    public static final int TEXT = 0xE6E8EF;
    public static final int TEXT_DIM = 0x9AA0B5;
    /**
     * Both dim text colors are RGB only and need argb to gain alpha before drawing.
     */
    public static final int TEXT_FAINT = 0xA5AEC0;
    /** Category color for safezones — gold reserved for that concept. */
    public static final int SAFEZONE_GOLD = 0xFFD24A;
    public static final int SUCCESS = 0x3DDC84;
    public static final int DANGER = 0xFF5C7A;
    public static final int WARN = 0xFFB454;

    /** Input field fill. */
    public static final int FIELD = 0x0E1016;

    /** Panel corner radius in gui pixels. */
    public static final int RADIUS = 6;

    /** Color per region category. */
    public static int typeColor(RegionType type) {
        // Every region type other than SAFEZONE and ADMIN falls back to the accent color.
        return switch (type) {
            case SAFEZONE -> SAFEZONE_GOLD;
            case ADMIN -> DANGER;
            default -> ACCENT;
        };
    }

    /** Compose an ARGB int from an 8-bit alpha and a 24-bit RGB. */
    public static int argb(int alpha, int rgb) {
        // Masking keeps stray high bits from either argument out of the wrong channel; alpha 300
        // becomes 44, not an overflow.
        return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }

    /** Compose an ARGB int from a 0..1 float alpha and a 24-bit RGB. */
    public static int argb(float alpha, int rgb) {
        // Rounding maps 0.5 to 128 and 1.0 to 255; out-of-range floats are clamped first.
        int a = Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f);
        return argb(a, rgb);
    }

    /** Linear blend between two RGB colors (t clamped to 0..1). */
    public static int mix(int from, int to, float t) {
        // Channels are interpolated separately and any alpha byte in the inputs is dropped, so
        // wrap the result with argb.
        t = Math.max(0.0f, Math.min(1.0f, t));
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }
}
