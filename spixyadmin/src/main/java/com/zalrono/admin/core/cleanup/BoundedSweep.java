package com.zalrono.admin.core.cleanup;

import java.util.Map;
import java.util.NavigableMap;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Walks a live map in key order, a budgeted slice per tick. The map's keys only grow, so the
 * walk resumes after the last visited key even when entries were removed in between.
 */
public final class BoundedSweep<T> {
    private final NavigableMap<Long, T> source;
    /**
     * The highest key present at creation. Entries added later are not visited, so a sweep ends
     * even while new entries keep arriving.
     */
    private final Long last;
    /**
     * Key of the last visited entry. It is null until the first visit, so next() starts from the
     * first key.
     */
    private Long cursor;
    private int checked;
    private boolean finished;
    private boolean cancelled;

    public BoundedSweep(NavigableMap<Long, T> source) {
        this.source = source;
        // An empty map has no last key, so the sweep is done from the start.
        this.last = source.isEmpty() ? null : source.lastKey();
        this.finished = last == null;
    }

    /**
     * Visits entries until the budget's visits, the visitor's true results (acted) or its nanos,
     * measured with clock from the start of this call, run out, or until no entry is left. At
     * least one entry is visited per call while any is left. The map itself is never changed.
     */
    public void tick(CleanupPolicy.Budget budget, LongSupplier clock, Predicate<T> visitor) {
        if (done()) return;
        long started = clock.getAsLong();
        int visits = 0;
        int acted = 0;
        while (true) {
            // The next entry is fetched by key every time and no iterator is kept, because a
            // visit may remove the entry it is on (and others) from the map.
            Map.Entry<Long, T> next = next();
            if (next == null) {
                finished = true;
                return;
            }
            cursor = next.getKey();
            // checked counts across all ticks; visits and acted count only within this call.
            checked++;
            visits++;
            if (visitor.test(next.getValue())) acted++;
            // The visitor may cancel mid-slice, and the sweep then stops at once without being
            // marked finished.
            if (cancelled) return;
            // Limits are checked only after a visit, so even a zero budget visits one entry per
            // call.
            if (visits >= budget.visits() || acted >= budget.acted()
                    || clock.getAsLong() - started >= budget.nanos()) {
                // Stopping on the last entry already counts as done, so callers do not wait one
                // more tick for an empty slice.
                if (next() == null) finished = true;
                return;
            }
        }
    }

    private Map.Entry<Long, T> next() {
        // higherEntry looks strictly past the cursor, so removing the cursor's own entry does not
        // stall the walk.
        Map.Entry<Long, T> next = cursor == null ? source.firstEntry() : source.higherEntry(cursor);
        // Keys above last belong to entries added after creation, and they end the sweep.
        return next == null || next.getKey() > last ? null : next;
    }

    /** True once every entry up to the creation-time last key was visited, or after cancel. */
    public boolean done() {
        return finished || cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean cancelled() {
        return cancelled;
    }

    /** Entries visited so far, whatever the visitor answered. */
    public int checked() {
        return checked;
    }
}
