package com.zalrono.admin.core.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Combines the sources that grant one rank into a single expiry. */
public final class GrantPolicy {

    private GrantPolicy() {
    }

    /**
     * One grant of a rank. id is an order id or a "baseline:" key; originalExpiry is the epoch-ms
     * end the grant arrived with (0 = permanent); createdAt is when it was bought or assigned;
     * appliedAt is when this server stored it; baseline marks grants not bought in the store.
     */
    public record Source(String id, long originalExpiry, long createdAt, long appliedAt, boolean baseline) {
    }

    /**
     * Combined epoch-ms expiry: 0 when any source is permanent (or there is no source), otherwise
     * a positive end time. Sources are taken in order of createdAt, then appliedAt, then id. A
     * baseline, or a purchase without a known length, runs until its own end, and the later end
     * wins. A purchase with a known length (createdAt > 0 and originalExpiry after it) stacks:
     * it starts when it was bought, or when the grants before it run out if that is later, and
     * adds its full length. For example, 30 days bought on day 0 and 30 days bought on day 10
     * end on day 60. Alone, a purchase ends at its originalExpiry.
     */
    public static long expiry(List<Source> sources) {
        // Copied so sorting never reorders the caller's list. A null list throws here.
        List<Source> ordered = new ArrayList<>(sources);
        for (Source source : ordered) {
            // Any permanent source makes the whole result permanent, wherever it sits, so this
            // check runs before sorting.
            if (source.originalExpiry() == 0) return 0;
        }
        ordered.sort(Comparator.comparingLong(Source::createdAt).thenComparingLong(Source::appliedAt)
                .thenComparing(Source::id, Comparator.nullsFirst(Comparator.naturalOrder())));
        long end = 0;
        for (Source source : ordered) {
            long length = source.originalExpiry() - source.createdAt();
            if (!source.baseline() && source.createdAt() > 0 && source.originalExpiry() > source.createdAt()) {
                long start = Math.max(end, source.createdAt());
                // Saturates instead of wrapping into the past.
                end = start > Long.MAX_VALUE - length ? Long.MAX_VALUE : start + length;
            } else {
                // A baseline never shortens the result: one ending on day 20, after stacked
                // purchases that end on day 60, leaves day 60.
                end = Math.max(end, source.originalExpiry());
            }
        }
        // A timed result never reads as permanent: an end at or before the epoch becomes 1, which
        // is long lapsed.
        return ordered.isEmpty() ? 0 : Math.max(1, end);
    }
}
