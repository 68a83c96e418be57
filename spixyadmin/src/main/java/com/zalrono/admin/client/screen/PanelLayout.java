package com.zalrono.admin.client.screen;

/**
 * The centred panel rectangle shared by the player panel, the admin panel, the adventure screens
 * and the claim screen. It grows with the GUI-scaled screen up to a fixed maximum and always keeps
 * a margin to the screen edges.
 */
public record PanelLayout(int x, int y, int width, int height) {
    /**
     * With a 12 px margin on both sides, the panel reaches its full 560×340 once the scaled screen
     * is at least 584×364.
     */
    private static final int MAX_W = 560;
    private static final int MAX_H = 340;
    private static final int MARGIN = 12;

    public static PanelLayout fit(int screenWidth, int screenHeight) {
        // On a small screen the panel takes everything but the margin; it never goes negative.
        int w = Math.max(0, Math.min(MAX_W, screenWidth - MARGIN * 2));
        int h = Math.max(0, Math.min(MAX_H, screenHeight - MARGIN * 2));
        // Integer division floors, so an odd leftover pixel goes to the right or bottom. For
        // example, a 427×240 screen gives 403×216 at corner (12, 12).
        return new PanelLayout((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
    }
}
