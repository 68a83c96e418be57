package com.zalrono.admin.client.screen;

import net.minecraft.Util;

/**
 * Curseurs d'animation sans allocation, en millisecondes réelles ({@link Util#getMillis()}) : la
 * durée reste correcte quel que soit le framerate.
 */
public final class Anim {
    private Anim() {}

    public static long now() { return Util.getMillis(); }

    /**
     * Callers depend on this to keep eased values inside their intended range even when the clock
     * runs before the start or past the end.
     */
    public static float clamp01(float t) { return t < 0f ? 0f : (t > 1f ? 1f : t); }

    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** Avancement d'un curseur démarré à {@code startMillis}, borné à [0,1]. */
    public static float progress(long startMillis, float durationMs) {
        // Only durationMs is a float, so the long difference is converted before dividing. A
        // duration of 0 gives infinity or NaN before clamping.
        return clamp01((now() - startMillis) / durationMs);
    }

    public static float easeOutCubic(float t) {
        t = clamp01(t);
        float o = 1f - t;
        return 1f - o * o * o;
    }

    public static float easeInOutCubic(float t) {
        t = clamp01(t);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /** Petit dépassement à l'arrivée, pour le pop d'ouverture. */
    public static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float u = t - 1f;
        // At t = 0 this gives 1 - 2.70158 + 1.70158 = 0. At t = 1 it gives 1. In between it rises
        // above 1 before landing.
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Rapproche {@code current} de {@code target} d'une fraction {@code dtMillis * ratePerMs},
     * bornée à 1.
     */
    public static float approach(float current, float target, long dtMillis, float ratePerMs) {
        // For example, a 16 ms step at 0.01 per ms moves 16% of the remaining distance. Any step
        // of 100 ms or more snaps straight to the target.
        float f = clamp01(dtMillis * ratePerMs);
        return current + (target - current) * f;
    }
}
