package com.zalrono.admin.core.optimization;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Adds up CPU samples and allocated bytes per owner (a mod label) during one profile. */
public final class ProfileTotals {

    /** One owner's share of a profile. */
    public record Cost(String owner, int samples, long allocatedBytes) {
    }

    /**
     * Counters are updated in place, so each event needs one map lookup.
     */
    private static final class Total {
        int samples;
        long bytes;
    }

    private final Map<String, Total> owners = new HashMap<>();
    private int samples;
    private long allocatedBytes;

    public void sample(String owner) {
        owners.computeIfAbsent(owner, ignored -> new Total()).samples++;
        // The overall count includes every owner, so the owners' CPU shares add up to 1.
        samples++;
    }

    public void allocated(String owner, long bytes) {
        // Negative weights are ignored; sums saturate instead of wrapping.
        if (bytes <= 0) return;
        Total total = owners.computeIfAbsent(owner, ignored -> new Total());
        total.bytes = saturated(total.bytes, bytes);
        allocatedBytes = saturated(allocatedBytes, bytes);
    }

    private static long saturated(long a, long b) {
        long sum = a + b;
        // Both inputs are non-negative, so a wrapped sum turns negative and falls below a.
        return sum < a ? Long.MAX_VALUE : sum;
    }

    public int samples() {
        return samples;
    }

    public long allocatedBytes() {
        return allocatedBytes;
    }

    /**
     * At most limit rows, largest first by the greater of the owner's sample share and allocation
     * share, so both a CPU-heavy and an allocation-heavy owner keep their row. Ties go to the
     * owner name.
     */
    public List<Cost> costs(int limit) {
        List<Cost> rows = new ArrayList<>();
        owners.forEach((owner, total) -> rows.add(new Cost(owner, total.samples, total.bytes)));
        // reversed applies only to the share, so owners with equal shares stay in ascending name
        // order.
        rows.sort(Comparator.<Cost>comparingDouble(this::share).reversed().thenComparing(Cost::owner));
        // A negative limit gives no rows. copyOf returns an unmodifiable list that no longer
        // depends on rows.
        return List.copyOf(rows.subList(0, Math.min(Math.max(0, limit), rows.size())));
    }

    private double share(Cost cost) {
        // A zero total gives share 0 instead of dividing by zero. For example, 30 of 100 samples
        // and 10% of the bytes gives 0.3.
        double cpu = samples == 0 ? 0 : (double) cost.samples() / samples;
        double memory = allocatedBytes == 0 ? 0 : (double) cost.allocatedBytes() / allocatedBytes;
        return Math.max(cpu, memory);
    }
}
