package com.zalrono.admin.core.cleanup;

/**
 * Stored cleanup settings: sweep speed, the minimum item age in seconds, and whether custom
 * (valuable) items are spared.
 */
public record CleanupPolicy(int speed, int minAgeSec, boolean protectValuables) {

    /**
     * Used without Pro and for keys missing from the store; valuables are protected by default,
     * matching how the store reads a missing ProtectValuables key.
     */
    public static final CleanupPolicy DEFAULT = new CleanupPolicy(2, 60, true);

    /**
     * Per-tick limits of a sweep: at most visits entries checked, at most acted entries the
     * visitor acted on (removed or counted), and about nanos of wall time.
     */
    public record Budget(int visits, int acted, long nanos) {
    }

    /**
     * Each speed step allows 64 visits, 32 actions and 0.25 ms per tick while the average tick
     * takes at most 10 ms. Above that the budget shrinks linearly, down to a quarter at 40 ms
     * and beyond, so a busy server gets less sweep work. For example, speed 2 at 25 ms gives 80
     * visits, 40 actions and 0.3125 ms.
     */
    public Budget budget(float averageTickMs) {
        // A speed below 1 still sweeps at speed 1, so a stored 0 can never stall a cleanup.
        int steps = Math.max(1, speed);
        // scale is 1 up to 10 ms, drops by 1/40 for each ms above that, and stops at 0.25. For
        // example, 25 ms gives 1 - 15/40 = 0.625.
        double scale = Math.min(1.0, Math.max(0.25, 1.0 - (averageTickMs - 10.0) / 40.0));
        // Every limit stays at least 1, so each tick makes progress.
        return new Budget((int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(64.0 * steps * scale))),
                (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(32.0 * steps * scale))),
                Math.max(1L, Math.round(250_000.0 * steps * scale)));
    }

    /**
     * An item may be removed once it is at least minAgeSec old (age counts ticks, 20 per second),
     * unless it is custom and valuables are protected.
     */
    public boolean allowsItem(int ageTicks, boolean custom) {
        // 20L widens the product to long, so a large minAgeSec cannot overflow. For example, 60 s
        // needs 1200 ticks.
        if (ageTicks < minAgeSec * 20L) return false;
        return !(custom && protectValuables);
    }
}
