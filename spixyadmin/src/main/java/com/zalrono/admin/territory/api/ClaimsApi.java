package com.zalrono.admin.territory.api;

import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.core.rules.ExternalPolicies;
import com.zalrono.admin.territory.core.validation.TerritoryGeometry;
import com.zalrono.admin.territory.platform.zalrono.ZalronoLicense;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Public API for other mods: region overlap queries, region listings for
 * overlays and admin maps, and admin actions on the claim store.
 *
 * Coordinates are block coordinates (region bounds).
 */
public final class ClaimsApi {

    private ClaimsApi() {}

    /** True if any claimed region in {@code dimension} overlaps the XZ box. */
    public static boolean intersects(MinecraftServer server, String dimension, int minX, int minZ, int maxX, int maxZ) {
        // Passes a null source id, so no region is skipped by the overlap check.
        return intersects(server, dimension, minX, minZ, maxX, maxZ, null);
    }

    /** Registers an external territory policy under {@code policyId}. */
    public static void registerExternalTerritoryPolicy(String policyId, ExternalTerritoryPolicy policy) {
        ExternalPolicies.register(policyId, policy);
    }

    /** Removes an external policy registered with the same id. */
    public static void unregisterExternalTerritoryPolicy(String policyId) {
        ExternalPolicies.unregister(policyId);
    }

    /** As the six-argument form, passing {@code sourceId} on to the XZ overlap check. False on a null server or dimension. */
    public static boolean intersects(MinecraftServer server, String dimension, int minX, int minZ, int maxX, int maxZ,
                                     UUID sourceId) {
        return server != null && dimension != null
                && TerritoryGeometry.intersectsXZ(ClaimStore.get(server).all(), dimension, minX, minZ, maxX, maxZ, sourceId);
    }

    /**
     * Admin rename of any region. Returns true on success; false if the license
     * isn't enforcing, the region is unknown, the store is read-only or the name
     * is invalid. Resends the region list to every online player.
     */
    public static boolean adminRenameRegion(MinecraftServer server, java.util.UUID regionId, String name) {
        // Renames are refused unless the license is enforcing. This is checked before the store is
        // touched.
        if (server == null || regionId == null || !ZalronoLicense.enforcing()) return false;
        com.zalrono.admin.territory.core.region.Region r = ClaimStore.get(server).byId(regionId);
        if (r == null || ClaimStore.get(server).readOnly()
                || !com.zalrono.admin.territory.core.validation.NameValidator.isValid(name)) return false;
        // The name is validated untrimmed but stored trimmed. A name that passes only because of
        // its surrounding spaces is still saved without them.
        r.setName(name.trim());
        // Marks the store changed so the rename is persisted. Mutating the region alone does not
        // do that.
        ClaimStore.get(server).touched();
        // Every online player gets the full list again, because any of them may have this region
        // cached.
        for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers())
            com.zalrono.admin.territory.platform.net.ClaimService.sendRegions(p);
        return true;
    }

    /** Redraw {@code regionId}'s boundary to {@code playerUuid}'s current claim selection.
     *  Returns true on success, false if the player is offline or the resize fails. */
    public static boolean adminResizeRegionFromSelection(MinecraftServer server, java.util.UUID playerUuid, java.util.UUID regionId) {
        if (server == null || playerUuid == null || regionId == null) return false;
        net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(playerUuid);
        // Passes true to resize for this admin path. An offline player means there is no selection
        // to read, so the call returns false.
        return p != null && com.zalrono.admin.territory.platform.net.ClaimService.resize(p, regionId, true);
    }

    /** Always true; lets other mods check that this API is present. */
    public static boolean available() {
        return true;
    }

    /** Compact view of a region for an in-world overlay: geometry plus the viewer-relative access value. */
    public record RegionInfo(java.util.UUID id, String name,
                             int minX, int minZ, int maxX, int maxZ, int minY, int maxY,
                             int access /* 0=OWNER 1=other role 2=PUBLIC or BANNED */,
                             int kind   /* 0=CLAIM 1=ADMIN 2=SAFEZONE */) {}

    /** Non-subarea regions overlapping the X/Z box in {@code dimension}, viewer-relative. */
    public static List<RegionInfo> regionsIn(MinecraftServer server, ResourceKey<Level> dimension,
                                             int minX, int minZ, int maxX, int maxZ, UUID viewer) {
        List<RegionInfo> out = new ArrayList<>();
        if (server == null || dimension == null) return out;
        String dim = dimension.location().toString();
        for (Region r : ClaimStore.get(server).all()) {
            // The SUBAREA filter, dimension match and box test come before the role lookup, so
            // skipped regions cost no role check.
            if (r.type() == RegionType.SUBAREA) continue; // sub-areas are not listed on their own
            if (!dim.equals(r.dimension())) continue;
            Cuboid b = r.bounds();
            // Bounds are inclusive on both ends. A region whose maxX equals the query minX still
            // counts as overlapping, so for example 0..10 and 10..20 touch.
            if (b.maxX() < minX || b.minX() > maxX || b.maxZ() < minZ || b.minZ() > maxZ) continue;
            // The viewer may be null. Whatever role roleOf gives for it goes through the same
            // mapping below.
            Role role = r.roleOf(viewer);
            // Access: 0 = viewer owns it, 2 = viewer is public or banned, 1 = any other role.
            int access = (role == com.zalrono.admin.territory.core.region.Role.OWNER) ? 0
                    : (role == com.zalrono.admin.territory.core.region.Role.PUBLIC
                       || role == com.zalrono.admin.territory.core.region.Role.BANNED) ? 2 : 1;
            // Any type that is not ADMIN or SAFEZONE falls to 0, so a new region type shows as a
            // plain claim until it gets its own case here.
            int kind = switch (r.type()) { case ADMIN -> 1; case SAFEZONE -> 2; default -> 0; };
            out.add(new RegionInfo(r.id(), r.name(), b.minX(), b.minZ(), b.maxX(), b.maxZ(),
                    b.minY(), b.maxY(),
                    access, kind));
        }
        return out;
    }

    /** A region for the "all territories" map: identity + owner. */
    public record AdminRegionInfo(java.util.UUID id, String name, String dimension,
                                  int minX, int minZ, int maxX, int maxZ,
                                  int kind /* 0=CLAIM 1=ADMIN 2=SAFEZONE */,
                                  java.util.UUID owner, String ownerName) {}

    /** Every non-subarea region (all players), for the admin "Map of all territories". */
    public static List<AdminRegionInfo> allRegions(MinecraftServer server) {
        List<AdminRegionInfo> out = new ArrayList<>();
        if (server == null) return out;
        for (Region r : ClaimStore.get(server).all()) {
            if (r.type() == RegionType.SUBAREA) continue;
            Cuboid b = r.bounds();
            // Same kind mapping as regionsIn. Keep the two switches in step so overlay and admin
            // map agree.
            int kind = switch (r.type()) { case ADMIN -> 1; case SAFEZONE -> 2; default -> 0; };
            out.add(new AdminRegionInfo(r.id(), r.name(), r.dimension(),
                    b.minX(), b.minZ(), b.maxX(), b.maxZ(), kind,
                    r.ownerId(), com.zalrono.admin.territory.platform.net.Names.of(server, r.ownerId())));
        }
        return out;
    }

    /** Admin map action: delete a region. Returns true if removed; false if read-only or the license isn't enforcing. */
    public static boolean adminDeleteRegion(MinecraftServer server, java.util.UUID regionId) {
        if (server == null || regionId == null) return false;
        // The read-only and license checks come first, so nothing is removed when either fails. An
        // unknown id gives false because remove returns null.
        if (ClaimStore.get(server).readOnly() || !ZalronoLicense.enforcing()) return false;
        com.zalrono.admin.territory.core.region.Region removed = ClaimStore.get(server).remove(regionId);
        // As after a rename, every online player gets the list again, so no client keeps the
        // removed region (and its border).
        if (removed != null) for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers())
            com.zalrono.admin.territory.platform.net.ClaimService.sendRegions(p);
        return removed != null;
    }

    /** Toggles the admin bypass for a player. Returns the new state (true = bypass ON); false on a null server or id. */
    public static boolean toggleBypass(MinecraftServer server, java.util.UUID playerId) {
        if (server == null || playerId == null) return false;
        com.zalrono.admin.territory.platform.store.ClaimStore store = com.zalrono.admin.territory.platform.store.ClaimStore.get(server);
        // This is a read then a write with nothing in between to hold it. The returned state is
        // whatever was just written.
        boolean next = !store.hasBypass(playerId);
        store.setBypass(playerId, next);
        return next;
    }

    /** Does this player currently hold admin bypass? */
    public static boolean isBypass(MinecraftServer server, java.util.UUID playerId) {
        // Null-safe, so a null server or id reads as no bypass.
        return server != null && playerId != null && com.zalrono.admin.territory.platform.store.ClaimStore.get(server).hasBypass(playerId);
    }
}
