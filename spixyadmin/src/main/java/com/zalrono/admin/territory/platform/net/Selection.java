package com.zalrono.admin.territory.platform.net;

import com.zalrono.admin.territory.core.config.ClaimConfig;
import com.zalrono.admin.territory.core.config.ClaimMode;
import com.zalrono.admin.territory.core.region.Cuboid;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Per-player claim selection: two corner positions, a wand toggle and an
 * optional Y override.
 */
public final class Selection {
    private Selection() {}

    public static final class Sel {
        public boolean wand;
        /** Optional Y override; null = use the limits from config. */
        public Integer minY;
        public Integer maxY;
        /** Dimension of the selection, for cross-dim guard. */
        public String dim;
        /** First corner (full-column claims use only its X/Z). */
        public BlockPos a;
        /** Second corner. */
        public BlockPos b;
        /** Existing region currently being resized, if any. */
        public UUID resizeId;
    }

    private static final Map<UUID, Sel> SELECTIONS = new ConcurrentHashMap<>();

    public static Sel of(UUID player) {
        // Creates an empty selection on first use, so of() never returns null.
        return SELECTIONS.computeIfAbsent(player, k -> new Sel());
    }

    /** Store a claim point; resets both corners if the dimension changed. */
    public static void setPoint(UUID player, String dim, int which, BlockPos pos) {
        Sel s = of(player);
        // Points from different dimensions are never mixed: switching dimension clears both
        // corners before storing the new one.
        if (s.dim != null && !s.dim.equals(dim)) {
            s.a = null;
            s.b = null;
        }
        s.dim = dim;
        // Any value other than 0 sets the second corner.
        if (which == 0) s.a = pos;
        else s.b = pos;
    }

    /** True when the stored selection belongs to another dimension; clears it in that case. */
    public static boolean changedDimension(UUID player, String dim) {
        Sel s = SELECTIONS.get(player);
        if (s == null || s.dim == null || s.dim.equals(dim)) return false;
        // Clearing removes the whole entry, including wand mode, Y overrides and resizeId.
        clear(player);
        return true;
    }

    public static void clear(UUID player) {
        SELECTIONS.remove(player);
    }

    public static boolean active(UUID player) {
        Sel s = SELECTIONS.get(player);
        // A player with no stored selection is never in selection mode.
        return s != null && s.wand;
    }

    public static void reset() {
        SELECTIONS.clear();
    }

    /** The normalized cuboid of a selection under this config, or null if incomplete. */
    public static Cuboid toCuboid(Sel s, ClaimConfig cfg) {
        if (s == null || s.a == null || s.b == null) return null;
        // In full-column mode the corners' Y values are ignored; the height comes from the
        // overrides, or the config limits when an override is null, each chosen on its own.
        if (cfg.claimMode() == ClaimMode.FULL_COLUMN) {
            int minY = s.minY == null ? cfg.minClaimY() : s.minY;
            int maxY = s.maxY == null ? cfg.maxClaimY() : s.maxY;
            return Cuboid.fullColumn(s.a.getX(), s.a.getZ(),
                    s.b.getX(), s.b.getZ(), minY, maxY);
        }
        return Cuboid.fromPoints(s.a.getX(), s.a.getY(), s.a.getZ(),
                s.b.getX(), s.b.getY(), s.b.getZ());
    }
}
