package com.zalrono.admin.territory.client.screen;

import net.minecraft.Util;

/**
 * Helpery animacji GUI: interpolacja i krzywe easingu liczone z faktycznie
 * uplywajacego czasu, a nie z liczby klatek.
 */
public final class Anim {

    private Anim() {
    }

    public static long now() {
        return Util.getMillis();
    }

    public static float clamp01(float t) {
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Postep 0..1 uplywu czasu przez [t0, t0+durationMs]. */
    public static float progress(long t0, float durationMs) {
        // Elapsed time is divided by durationMs, so a zero duration gives infinity or NaN and the
        // clamp decides the result.
        return clamp01((now() - t0) / durationMs);
    }

    public static float easeOutCubic(float t) {
        float a = 1f - clamp01(t);
        return 1f - a * a * a;
    }

    public static float easeInOutCubic(float t) {
        float x = clamp01(t);
        // Both halves meet at 0.5: 4 * 0.125 = 0.5 and 1 - 1^3 / 2 = 0.5.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3.0) / 2f;
    }

    /**
     * Overshoots past 1 before settling: with t = 0.8, u = -0.2 and the result is about 1.09.
     */
    public static float easeOutBack(float t) {
        float x = clamp01(t);
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float u = x - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Podazanie wartosci biezacej za celem: wiekszy {@code elapsedMs} = wieksza
     * czesc drogi, przy dodatnim {@code rate} nigdy bez przestrzelenia celu.
     */
    public static float approach(float current, float target, long elapsedMs, float rate) {
        // The factor is capped at 1, so a long pause lands exactly on target; with rate 0.01 and
        // 50 ms the value moves half the remaining distance.
        return current + (target - current) * clamp01(elapsedMs * rate);
    }
}
