// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The components a stack sets on top of its item's defaults. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<DataComponentType<?>, Object> entries;

    public DataComponentPatch(Map<DataComponentType<?>, Object> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public boolean isEmpty() { return entries.isEmpty(); }

    public int size() { return entries.size(); }

    public Map<DataComponentType<?>, Object> entries() { return entries; }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() { return entries.hashCode(); }
}
