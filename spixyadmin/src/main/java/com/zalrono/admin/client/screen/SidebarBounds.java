/*
 * Works out the vertical geometry of a scrolling list of fixed-height rows: the scroll range,
 * clamping, scrolling a row into view and a row's click span. The arithmetic runs in long and is
 * clamped back to int.
 */
package com.zalrono.admin.client.screen;

final class SidebarBounds {
    static final int PADDING = 8;
    static final int ROW_HEIGHT = 20;
    /**
     * Row height plus a three-pixel gap.
     */
    static final int ROW_STEP = 23;

    private SidebarBounds() {}

    static int maxScroll(int entryCount, int viewportHeight) {
        // For example, 10 entries give 16 + 230 = 246, so a 200-pixel viewport allows a maximum of
        // 46.
        long content = PADDING * 2L + Math.max(0, entryCount) * (long) ROW_STEP;
        long max = content - Math.max(0, viewportHeight);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, max));
    }

    static float clampScroll(float value, int maxScroll) {
        // A NaN or infinite value resets to the top.
        if (!Float.isFinite(value)) return 0F;
        return Math.max(0F, Math.min(Math.max(0, maxScroll), value));
    }

    static float ensureVisible(
            float currentScroll, int index, int entryCount, int viewportHeight) {
        int max = maxScroll(entryCount, viewportHeight);
        float scroll = clampScroll(currentScroll, max);
        if (index < 0 || index >= entryCount || viewportHeight <= 0) return scroll;

        // Scroll just far enough to bring the whole row into view.
        long top = PADDING + index * (long) ROW_STEP;
        long bottom = top + ROW_HEIGHT;
        if (top < scroll) scroll = top;
        else if (bottom - scroll > viewportHeight)
            scroll = bottom - viewportHeight;
        return clampScroll(scroll, max);
    }

    record HitSpan(int top, int height) {}

    /**
     * Hit span of a row: one pixel beyond each edge, clipped to the content area.
     */
    static HitSpan clipHit(int rowTop, int contentTop, int contentBottom) {
        long top = Math.max(contentTop, rowTop - 1L);
        long bottom = Math.min(contentBottom, (long) rowTop + ROW_HEIGHT + 1L);
        return new HitSpan((int) Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, top)),
                (int) Math.max(0L, bottom - top));
    }
}
