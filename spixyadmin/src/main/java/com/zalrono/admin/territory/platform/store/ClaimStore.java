/*
 * Keeps every territory in overworld save data: a map from id to region, a spatial index queried
 * by dimension and column, a bypass set, the claim config and its revision. add, remove,
 * updateBounds and touched call requireWritable first, and add and remove keep the map and the
 * index in step. If load meets unparseable settings, a malformed region list, a schema above 1 or
 * an unreadable region, the store turns read-only and keeps a copy of the tag, which save writes
 * back instead of the live state.
 */
package com.zalrono.admin.territory.platform.store;

import com.zalrono.admin.platform.adventure.AdventureStore;
import com.zalrono.admin.territory.core.config.ClaimConfig;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.store.RegionStore;
import com.zalrono.admin.territory.core.store.SpatialIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent territory store attached to the overworld save data. */
public final class ClaimStore extends SavedData implements RegionStore {
    public static final String NAME = "spixyadmin_territories";
    private final Map<UUID, Region> byId = new HashMap<>();
    private final SpatialIndex index = new SpatialIndex();
    /**
     * save never writes bypass, so bypass flags last only while this store is loaded.
     */
    private final Set<UUID> bypass = new HashSet<>();
    private volatile ClaimConfig config = ClaimConfig.DEFAULT;
    /** Monotonic settings epoch used to reject concurrent stale Config saves. */
    public long settingsRevision = 1;
    private boolean readOnly;
    private boolean uncertainGeometry;
    /**
     * Set only by load, and only when it also marks the store read-only.
     */
    private CompoundTag originalFutureSave;

    @Override
    public boolean uncertainGeometry() {
        return uncertainGeometry;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public static ClaimStore get(MinecraftServer server) {
        // computeIfAbsent builds an empty store when no data exists yet and otherwise parses the
        // saved tag with load; the lookup provider is not used.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ClaimStore::new, (tag, lookup) -> load(tag)), NAME);
    }

    @Override
    public List<Region> regionsAt(String dimension, int x, int y, int z) {
        List<Region> out = new ArrayList<>();
        // The index is queried by x and z only, so each candidate is checked against the full x,
        // y, z, and ids missing from byId are skipped.
        for (UUID id : index.candidates(dimension, x, z)) {
            Region r = byId.get(id);
            if (r != null && r.contains(x, y, z)) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public Region byId(UUID id) {
        return byId.get(id);
    }

    @Override
    public boolean hasBypass(UUID player) {
        return bypass.contains(player);
    }

    public Collection<Region> all() {
        return byId.values();
    }

    public List<Region> byOwner(UUID owner) {
        List<Region> out = new ArrayList<>();
        for (Region r : byId.values()) {
            // owner must be non-null because equals is called on it; regions with a null ownerId
            // never match.
            if (owner.equals(r.ownerId())) {
                out.add(r);
            }
        }
        return out;
    }

    public void add(Region r) {
        requireWritable();
        byId.put(r.id(), r);
        index.add(r);
        // Only the new region's depth is computed, from parents already in byId; stored regions
        // are not revisited.
        recomputeDepth(r);
        setDirty();
    }

    public Region remove(UUID id) {
        requireWritable();
        Region r = byId.remove(id);
        if (r != null) {
            index.remove(r);
            // Sub-claims of the removed region become top-level.
            for (Region child : byId.values()) {
                if (id.equals(child.parentId())) {
                    child.setParentId(null);
                    recomputeDepth(child);
                }
            }
            setDirty();
        }
        return r;
    }

    /** Replaces a region's bounds, fixing the spatial index. */
    public void updateBounds(Region r, Cuboid newBounds) {
        requireWritable();
        // The region leaves the index before its bounds change and is re-added afterwards, so the
        // index files it under the new bounds.
        index.remove(r);
        r.setBounds(newBounds);
        index.add(r);
        setDirty();
    }

    private void requireWritable() {
        if (readOnly) {
            throw new IllegalStateException("Future territory save is read-only");
        }
    }

    public void touched() {
        requireWritable();
        setDirty();
    }

    /** How many territories an owner holds (for claim caps). */
    public int countOwned(UUID owner) {
        int n = 0;
        for (Region r : byId.values()) {
            if (owner.equals(r.ownerId())) {
                n++;
            }
        }
        return n;
    }

    /**
     * True if {@code cube} in {@code dimension} overlaps any territory NOT owned
     * by {@code owner} (a null owner never matches, so ANY overlap counts).
     */
    public boolean intersectsForeign(String dimension, Cuboid cube, UUID owner) {
        for (Region r : byId.values()) {
            if (!r.dimension().equals(dimension)) continue;
            if (owner != null && owner.equals(r.ownerId())) continue;
            if (r.bounds().intersects(cube)) return true;
        }
        return false;
    }

    public boolean setBypass(UUID player, boolean on) {
        // Returns whether the set changed, so granting bypass to a player who already has it
        // returns false.
        return on ? bypass.add(player) : bypass.remove(player);
    }

    public ClaimConfig config() {
        return config;
    }

    public void setConfig(ClaimConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    private void recomputeDepth(Region r) {
        int depth = 0;
        UUID parent = r.parentId();
        // Visited parents stop the walk on cyclic parent chains.
        Set<UUID> seen = new HashSet<>();
        // For C with parent B and B with parent A, the walk counts B and then A, giving depth 2; a
        // parent id not in byId still counts once and then ends the walk.
        while (parent != null && seen.add(parent)) {
            depth++;
            Region a = byId.get(parent);
            parent = (a == null) ? null : a.parentId();
        }
        r.setNestingDepth(depth);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        return save(tag);
    }

    /** Writes the store; an unreadable future save is written back unchanged. */
    public CompoundTag save(CompoundTag tag) {
        // The kept tag is merged back as it was, so nothing from memory is written while it is
        // held.
        if (originalFutureSave != null) return tag.merge(originalFutureSave.copy());
        ListTag list = new ListTag();
        for (Region r : byId.values()) {
            list.add(RegionCodec.write(r));
        }
        tag.put("regions", list);
        tag.putLong("settingsRevision", settingsRevision);
        tag.putString("settings", AdventureStore.JSON.toJson(config));
        return tag;
    }

    public static ClaimStore load(CompoundTag tag) {
        ClaimStore s = new ClaimStore();
        if (tag.contains("settings")) {
            try {
                s.config = AdventureStore.JSON.fromJson(tag.getString("settings"), ClaimConfig.class);
                if (s.config == null || s.config.maxClaimsPerPlayer() < 1 || s.config.maxClaimsPerPlayer() > 64
                        || s.config.maxAreaPerClaim() < 16 || s.config.maxAreaPerClaim() > 1_000_000L)
                    throw new IllegalArgumentException();
                s.settingsRevision = Math.max(1, tag.getLong("settingsRevision"));
            } catch (RuntimeException ex) {
                // A config that fails to parse or breaks the 1..64 claim or 16..1,000,000 area
                // bounds makes the store read-only but, unlike region problems, leaves
                // uncertainGeometry false.
                s.readOnly = true; s.originalFutureSave = tag.copy(); s.config = ClaimConfig.DEFAULT;
            }
        }
        Tag rawRegions = tag.get("regions");
        // An empty tag, as in a fresh world, passes. A tag with other keys but no regions, a
        // regions value that is not a list, or a non-empty list of non-compound elements returns
        // early with no regions loaded.
        if ((rawRegions == null && !tag.isEmpty()) || (rawRegions != null
                && (!(rawRegions instanceof ListTag list)
                || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)))) {
            s.readOnly = true; s.uncertainGeometry = true; s.originalFutureSave = tag.copy(); return s;
        }
        ListTag list = tag.getList("regions", Tag.TAG_COMPOUND);
        boolean legacy = false;
        for (int i = 0; i < list.size(); i++)
            if (list.getCompound(i).getInt("schema") > 1) {
                s.readOnly = true; s.uncertainGeometry = true; s.originalFutureSave = tag.copy(); break;
            }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag rt = list.getCompound(i);
            if (rt.getInt("schema") == 0) legacy = true;
            try {
                Region r = RegionCodec.read(rt);
                // A duplicate id is handled like any unreadable region: that entry is skipped, the
                // rest still load, and the store turns read-only.
                if (s.byId.containsKey(r.id())) throw new IllegalArgumentException("Duplicate territory UUID");
                s.byId.put(r.id(), r);
                s.index.add(r);
            } catch (RuntimeException ex) {
                s.readOnly = true;
                s.uncertainGeometry = true;
                s.originalFutureSave = tag.copy();
            }
        }
        // Depths are computed only after every region is in byId, so the order of parents in the
        // list does not matter.
        for (Region r : s.byId.values()) {
            s.recomputeDepth(r);
        }
        // Legacy regions, meaning those whose schema reads as 0 (including a missing key), mark
        // the data dirty so the next save rewrites them through RegionCodec.write, unless the
        // store is read-only.
        if (legacy && !s.readOnly) { s.setDirty(); }
        return s;
    }
}
