/*
 * Handles claim-editing requests from players on the server and answers each one with an
 * S2CResult, plus refreshed region lists or selection state where needed. Most entry points follow
 * the same steps: licensed checks that the store is writable and the licence is active, the region
 * is looked up in the per-server ClaimStore, permission is checked through op, isOwner or a
 * RuleResolver, the region or store is changed, and the affected players are resynced. The
 * per-player Selection holds the two anchors, dimension, wand state and resize target, and is
 * shared by selectPoint, sendSelection, create, resize and createSpecial. After a successful
 * create or resize the selection is cleared. Geometry checks combine chunk buckets, world border,
 * build height, the area cap, overlap with stored regions and external policy overlap.
 */
package com.zalrono.admin.territory.platform.net;

import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.platform.adventure.AdventureService;
import com.zalrono.admin.platform.owner.OwnerAccess;
import com.zalrono.admin.territory.core.config.ClaimConfig;
import com.zalrono.admin.territory.core.config.ClaimMode;
import com.zalrono.admin.territory.core.permission.FlagGroup;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.permission.RoleMatrix;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Point;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.core.rules.ExternalPolicies;
import com.zalrono.admin.territory.core.rules.RuleResolver;
import com.zalrono.admin.territory.core.validation.NameValidator;
import com.zalrono.admin.territory.core.validation.TerritoryGeometry;
import com.zalrono.admin.territory.platform.Protection;
import com.zalrono.admin.territory.platform.net.packet.C2SAdmin;
import com.zalrono.admin.territory.platform.net.packet.S2CLicense;
import com.zalrono.admin.territory.platform.net.packet.S2CPlayerList;
import com.zalrono.admin.territory.platform.net.packet.S2CRegions;
import com.zalrono.admin.territory.platform.net.packet.S2CResult;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;
import com.zalrono.admin.territory.platform.zalrono.ZalronoLicense;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Handles claim requests from players and sends the resulting state back. */
public final class ClaimService {

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ClaimService() {
    }

    /**
     * A new resolver is built on every call. It receives store::config as a supplier rather than a
     * config value, so it reads the config through the store whenever it needs it.
     */
    private static RuleResolver resolver(ClaimStore store) {
        return new RuleResolver(store, store::config);
    }

    /**
     * Rejects the request when the store is read-only or no licence is active, telling the
     * client why.
     */
    private static boolean licensed(ServerPlayer player) {
        // The read-only check runs first, so a read-only store reports "future_save" without
        // sending a licence packet. Only when the store is writable is the licence consulted. On
        // failure the client first gets S2CLicense(false) and then the "unlicensed" result.
        if (ClaimStore.get(player.getServer()).readOnly()) {
            result(player, false, "future_save");
            return false;
        }
        if (ZalronoLicense.enforcing()) {
            return true;
        }
        Net.send(player, new S2CLicense(false));
        Net.send(player, new S2CResult(false, "unlicensed"));
        return false;
    }

    /** Tells the client whether claim editing is available. */
    public static void sendLicense(ServerPlayer player) {
        // Sends true only under the same two conditions licensed accepts: the licence is enforcing
        // and the store is writable. The client's editing toggle therefore matches what the server
        // will allow.
        Net.send(player, new S2CLicense(ZalronoLicense.enforcing()
                && !ClaimStore.get(player.getServer()).readOnly()));
    }

    private static boolean op(ServerPlayer player) {
        // Staff status throughout this class means OwnerAccess.isOwner. Most permission checks
        // below let it bypass region-level rules.
        return OwnerAccess.isOwner(player);
    }

    private static boolean canManage(ServerPlayer player, ClaimStore store, Region r, FlagKey key) {
        // Staff pass outright. Anyone else is allowed only if the resolver grants this player's
        // UUID the given key in this region, for example DELETE_REGION for delete or EDIT_FLAGS
        // for flag edits.
        return op(player) || resolver(store).regionAllows(r, player.getUUID(), key);
    }

    private static boolean isOwner(ServerPlayer player, Region r) {
        // This check is stricter than canManage because no flag can grant it. Admin and safezone
        // regions created in createSpecial have a null owner, and UUID.equals(null) is false, so
        // only staff pass for them.
        return op(player) || player.getUUID().equals(r.ownerId());
    }

    public static void sendSelection(ServerPlayer player) {
        // Builds a full snapshot of the selection and its validity, sends it to the player, and
        // passes the same packet to SelectionSharing. It does not check the licence, so it can be
        // called after any state change.
        ClaimStore store = ClaimStore.get(player.getServer());
        ClaimConfig cfg = store.config();
        Selection.Sel sel = Selection.of(player.getUUID());
        String currentDim = Protection.dimId(player.level());
        // Anchors recorded in another dimension are dropped and a fresh Sel is fetched, so the
        // client is never shown a box from a dimension the player has left.
        if (sel.dim != null && !sel.dim.equals(currentDim)) {
            Selection.clear(player.getUUID());
            sel = Selection.of(player.getUUID());
        }
        // When toCuboid returns null, the whole box block below is skipped. In that case hasBox,
        // tooBig, overlaps and valid are not set here.
        Cuboid cube = Selection.toCuboid(sel, cfg);
        S2CSelectionUpdate pkt = new S2CSelectionUpdate();
        pkt.wand = sel.wand;
        // An empty selection has no dimension yet, so the player's current dimension is reported
        // instead.
        pkt.dimension = sel.dim == null ? currentDim : sel.dim;
        pkt.showSelectionHud = cfg.showSelectionHud();
        pkt.showBorders = cfg.showBorders();
        pkt.borderRenderDistance = cfg.borderRenderDistance();
        pkt.borderRgb = cfg.borderRgb();
        pkt.borderOpacity = cfg.borderOpacity();
        // A resizeId that points to a deleted region yields null here, and the selection is then
        // treated as a plain new-claim selection.
        Region resizeTarget = sel.resizeId == null ? null : store.byId(sel.resizeId);
        // The resize id is echoed to the client only when the target still exists, is not a
        // subarea, and the player owns it or is staff. Otherwise pkt.resizeId stays unset, and the
        // overlap check below excludes no region.
        if (resizeTarget != null && resizeTarget.type() != RegionType.SUBAREA
                && isOwner(player, resizeTarget)) {
            pkt.resizeId = sel.resizeId;
        }
        pkt.hasA = sel.a != null;
        if (sel.a != null) {
            pkt.ax = sel.a.getX();
            pkt.ay = sel.a.getY();
            pkt.az = sel.a.getZ();
        }
        pkt.hasB = sel.b != null;
        if (sel.b != null) {
            pkt.bx = sel.b.getX();
            pkt.by = sel.b.getY();
            pkt.bz = sel.b.getZ();
        }
        if (cube != null) {
            pkt.hasBox = true;
            pkt.minX = cube.minX();
            pkt.minY = cube.minY();
            pkt.minZ = cube.minZ();
            pkt.maxX = cube.maxX();
            pkt.maxY = cube.maxY();
            pkt.maxZ = cube.maxZ();
            long volume = cfg.claimMode() == ClaimMode.FULL_COLUMN
                    ? cube.footprint() : cube.volume();
            // Staff get the area-cap override, so for them tooBig reflects only the chunk, world
            // border and build-height limits.
            pkt.tooBig = !validGeometry(player, cube, cfg, op(player));
            // Admin and safezone resizes skip the overlap check; a resize excludes its own region.
            Region overlapping = resizeTarget != null
                    && (resizeTarget.type() == RegionType.ADMIN
                    || resizeTarget.type() == RegionType.SAFEZONE) ? null
                    : firstIntersection(store, sel.dim, cube, pkt.resizeId);
            // The exclusion passed in is pkt.resizeId, not sel.resizeId. A resize the player may
            // not perform therefore still collides with its own region.
            if (overlapping != null) {
                pkt.overlaps = true;
                pkt.overlapName = overlapping.name();
            }
            // Only the X and Z extents are compared against external policies, so the box's height
            // plays no part.
            pkt.externalOverlap = externalOverlap(sel.dim, cube);
            // Example: with tooBig, overlaps and externalOverlap all false and no resize target,
            // valid is true. With a resize target, the new box must also still contain that
            // region's children.
            pkt.valid = !pkt.tooBig && !pkt.overlaps && !pkt.externalOverlap
                    && (resizeTarget == null
                    || TerritoryGeometry.childrenFit(store.all(), resizeTarget, cube));
        }
        Net.send(player, pkt);
        SelectionSharing.update(player, pkt);
    }

    public static void selectPoint(ServerPlayer player, int which, BlockPos pos) {
        // Places anchor 0 or 1 of the box with the wand and then resends the selection.
        if (!licensed(player)) {
            return;
        }
        // Both conditions are required: selection mode must be active and a wooden axe must be in
        // the main hand. Holding the axe alone is not enough.
        if (!Selection.active(player.getUUID())
                || !player.getMainHandItem().is(Items.WOODEN_AXE)) {
            result(player, false, "no_perm");
            return;
        }
        // Reject forged, out-of-reach or unloaded anchors.
        if (which < 0 || which > 1 || pos == null
                || !player.level().getWorldBorder().isWithinBounds(pos)
                || pos.getY() < player.level().getMinBuildHeight()
                || pos.getY() >= player.level().getMaxBuildHeight()
                || !player.level().hasChunkAt(pos)
                || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 64) {
            result(player, false, "no_perm");
            return;
        }
        // The anchor is stored with the dimension of the level the player is in now. That is what
        // sendSelection and create later compare against.
        Selection.setPoint(player.getUUID(), Protection.dimId(player.level()), which, pos);
        // The selection spans the level's full build height.
        Selection.Sel sel = Selection.of(player.getUUID());
        // getMaxBuildHeight is exclusive, so maxY takes the last buildable y. For example, a level
        // with min build height -64 and max 320 gets minY -64 and maxY 319. These fields are set
        // after setPoint, on the same Sel object.
        sel.minY = player.level().getMinBuildHeight();
        sel.maxY = player.level().getMaxBuildHeight() - 1;
        sendSelection(player);
    }

    public static void create(ServerPlayer player, String rawName) {
        // Creates a player-owned region from the current selection. Each rejection sends one
        // result key and stops.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        ClaimConfig cfg = store.config();
        Selection.Sel sel = Selection.of(player.getUUID());
        Cuboid cube = Selection.toCuboid(sel, cfg);
        // The player must be standing in the selection's dimension. A box made in one dimension
        // cannot be claimed from another.
        if (cube == null || !Protection.dimId(player.level()).equals(sel.dim)) {
            result(player, false, "need_two_points");
            return;
        }
        // Capacity is checked before any name, limit or overlap checks run.
        if (cube.chunkBucketCount() > Cuboid.MAX_CHUNK_BUCKETS
                || !player.level().getWorldBorder().isWithinBounds(
                new BlockPos(cube.minX(), player.getBlockY(), cube.minZ()))
                || !player.level().getWorldBorder().isWithinBounds(
                new BlockPos(cube.maxX(), player.getBlockY(), cube.maxZ()))
                || (cfg.claimMode() == ClaimMode.BOX_3D
                && (cube.minY() < player.level().getMinBuildHeight()
                || cube.maxY() >= player.level().getMaxBuildHeight()))) {
            result(player, false, "too_big");
            return;
        }
        // Only the four failing outcomes are handled. Any other validator outcome falls through to
        // default and the name is accepted.
        switch (NameValidator.validate(rawName)) {
            case TOO_SHORT -> {
                result(player, false, "name_short");
                return;
            }
            case TOO_LONG -> {
                result(player, false, "name_long");
                return;
            }
            case BAD_CHARS -> {
                result(player, false, "name_chars");
                return;
            }
            case BAD_WORD -> {
                result(player, false, "badword");
                return;
            }
            default -> {
            }
        }
        // Staff have no claim limit. Example: with maxClaimsPerPlayer 3, a player who already owns
        // 3 regions gets "too_many".
        if (!op(player) && store.countOwned(player.getUUID()) >= cfg.maxClaimsPerPlayer()) {
            result(player, false, "too_many");
            return;
        }
        // The cap is measured as the footprint in FULL_COLUMN mode and as the volume in BOX_3D
        // mode, the same measure validGeometry uses.
        long area = cfg.claimMode() == ClaimMode.FULL_COLUMN
                ? cube.footprint() : cube.volume();
        if (!op(player) && area > cfg.maxAreaPerClaim()) {
            result(player, false, "too_big");
            return;
        }
        // Overlap with a stored region blocks creation even for staff, and no region is excluded
        // because this is a brand-new region.
        if (firstIntersection(store, sel.dim, cube, null) != null) {
            result(player, false, "overlap");
            return;
        }
        if (externalOverlap(sel.dim, cube)) {
            result(player, false, "external_overlap");
            return;
        }
        // The name is trimmed only after validation. The region gets a fresh random UUID and the
        // creator as its owner.
        store.add(Region.player(UUID.randomUUID(), rawName.trim(), sel.dim, cube, player.getUUID()));
        AdventureService.advance(player, goal -> goal.kind() == Adventure.Kind.CLAIM_CREATE, 1);
        // The selection is cleared before the final sendSelection, so the client's last update
        // shows an empty selection.
        Selection.clear(player.getUUID());
        result(player, true, "created");
        sendRegions(player);
        sendSelection(player);
    }

    /** Marks an owned region as the resize target of the player's selection. */
    public static void previewResize(ServerPlayer player, UUID regionId) {
        // Only the resize target is recorded here. The bounds change later, in resize, using the
        // selection at that time.
        if (!licensed(player)) {
            return;
        }
        Region r = ClaimStore.get(player.getServer()).byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        // Subareas are never resized directly.
        if (r.type() == RegionType.SUBAREA || !isOwner(player, r)) {
            result(player, false, "no_perm");
            return;
        }
        Selection.of(player.getUUID()).resizeId = regionId;
        sendSelection(player);
    }

    public static void toggleWand(ServerPlayer player) {
        // Flips wand mode on or off. Unlike selectPoint, it does not require an active selection,
        // only the axe in hand.
        if (!licensed(player)) {
            return;
        }
        if (!player.getMainHandItem().is(Items.WOODEN_AXE)) {
            result(player, false, "need_axe");
            return;
        }
        Selection.Sel sel = Selection.of(player.getUUID());
        sel.wand = !sel.wand;
        sendSelection(player);
    }

    public static void clearSelection(ServerPlayer player) {
        // Selection.active is read before the clear and written back afterwards as the wand state,
        // so clearing the points keeps the player in the same mode. No licence check applies.
        boolean wand = Selection.active(player.getUUID());
        Selection.clear(player.getUUID());
        Selection.of(player.getUUID()).wand = wand;
        sendSelection(player);
    }

    public static void resize(ServerPlayer player, UUID regionId) {
        // The player-facing form always passes adminSelection as false, so the ownership check and
        // the area cap both apply.
        resize(player, regionId, false);
    }

    public static boolean resize(ServerPlayer player, UUID regionId, boolean adminSelection) {
        // adminSelection skips the ownership check and the area cap. It does not skip the licence,
        // subarea, dimension, children, overlap or external checks. The method returns true only
        // after the bounds have been updated.
        if (!licensed(player)) {
            return false;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return false;
        }
        // Subareas are never resized directly.
        if (r.type() == RegionType.SUBAREA) {
            result(player, false, "no_perm");
            return false;
        }
        if (!adminSelection && !isOwner(player, r)) {
            result(player, false, "no_perm");
            return false;
        }
        Selection.Sel sel = Selection.of(player.getUUID());
        Cuboid cube = Selection.toCuboid(sel, store.config());
        // Three conditions must all hold: a box exists, the box lies in the region's dimension,
        // and the player is standing in that same dimension.
        if (cube == null || !r.dimension().equals(sel.dim)
                || !Protection.dimId(player.level()).equals(sel.dim)) {
            result(player, false, "need_same_dimension");
            return false;
        }
        if (!validGeometry(player, cube, store.config(), adminSelection || op(player))) {
            result(player, false, "too_big");
            return false;
        }
        // A region may not shrink so that its children fall outside it.
        if (!TerritoryGeometry.childrenFit(store.all(), r, cube)) {
            result(player, false, "children_outside");
            return false;
        }
        // Only player regions are rejected for overlapping other regions.
        if (r.type() == RegionType.PLAYER
                && firstIntersection(store, sel.dim, cube, r.id()) != null) {
            result(player, false, "overlap");
            return false;
        }
        if (externalOverlap(sel.dim, cube)) {
            result(player, false, "external_overlap");
            return false;
        }
        // The bounds are updated first so the teleport check below tests against the new box.
        // Example: shrinking a box so that x = 10 falls outside it clears a teleport point stored
        // at x = 10.
        store.updateBounds(r, cube);
        // Drop a teleport point that the new bounds no longer contain.
        Point teleport = r.teleport();
        if (teleport != null && !cube.contains(teleport.x(), teleport.y(), teleport.z())) {
            r.setTeleport(null);
        }
        Selection.clear(player.getUUID());
        result(player, true, "resized");
        // Every online player is resynced because sendRegions builds a separate list for each
        // viewer, and any of them may see this region.
        for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
            sendRegions(online);
        }
        sendSelection(player);
        return true;
    }

    /** Renames any region without an ownership check and resyncs every online player. */
    public static boolean adminRename(ServerPlayer player, UUID regionId, String name) {
        // An invalid name is reported as "name_invalid" here, whereas rename reports every invalid
        // name as "badword".
        if (!licensed(player)) {
            return false;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return false;
        }
        if (!NameValidator.isValid(name)) {
            result(player, false, "name_invalid");
            return false;
        }
        r.setName(name.trim());
        store.touched();
        result(player, true, "renamed");
        for (net.minecraft.server.level.ServerPlayer online
                : player.getServer().getPlayerList().getPlayers()) {
            sendRegions(online);
        }
        return true;
    }

    /**
     * Checks chunk count, world border and build height, then the configured area cap unless
     * overridden.
     */
    private static boolean validGeometry(ServerPlayer player, Cuboid cube, ClaimConfig cfg,
            boolean adminOverride) {
        // The world border only limits X and Z, so the two opposite corners are tested at the
        // player's own y. Build height is checked only in BOX_3D mode, because FULL_COLUMN boxes
        // already cover the whole column.
        if (cube.chunkBucketCount() > Cuboid.MAX_CHUNK_BUCKETS
                || !player.level().getWorldBorder().isWithinBounds(
                new BlockPos(cube.minX(), player.getBlockY(), cube.minZ()))
                || !player.level().getWorldBorder().isWithinBounds(
                new BlockPos(cube.maxX(), player.getBlockY(), cube.maxZ()))
                || (cfg.claimMode() == ClaimMode.BOX_3D
                && (cube.minY() < player.level().getMinBuildHeight()
                || cube.maxY() >= player.level().getMaxBuildHeight()))) {
            return false;
        }
        long area = cfg.claimMode() == ClaimMode.FULL_COLUMN
                ? cube.footprint() : cube.volume();
        // The override short-circuits the cap. Example: with a cap of 10000 and an area of 12000,
        // the result is false without the override and true with it.
        return adminOverride || area <= cfg.maxAreaPerClaim();
    }

    private static boolean externalOverlap(String dimension, Cuboid cube) {
        // Only the X and Z bounds are passed to ExternalPolicies, so vertical extent never affects
        // the result.
        return ExternalPolicies.overlaps(dimension,
                cube.minX(), cube.minZ(), cube.maxX(), cube.maxZ());
    }

    public static void delete(ServerPlayer player, UUID regionId) {
        // Requires the DELETE_REGION permission through canManage. Only the requester is resynced
        // afterwards.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (!canManage(player, store, r, FlagKey.DELETE_REGION)) {
            result(player, false, "no_perm");
            return;
        }
        store.remove(regionId);
        result(player, true, "deleted");
        sendRegions(player);
    }

    public static void rename(ServerPlayer player, UUID regionId, String rawName) {
        // Requires the RENAME_REGION permission through canManage. Every validation failure is
        // reported as "badword", whatever the validator's actual reason.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (!canManage(player, store, r, FlagKey.RENAME_REGION)) {
            result(player, false, "no_perm");
            return;
        }
        if (!NameValidator.isValid(rawName)) {
            result(player, false, "badword");
            return;
        }
        r.setName(rawName.trim());
        store.touched();
        result(player, true, "renamed");
        sendRegions(player);
    }

    public static void setRoleFlag(ServerPlayer player, UUID regionId, Role role,
            FlagKey key, FlagState state) {
        // The checks run in a fixed order: the EDIT_FLAGS permission, owner or staff for
        // ADMIN-group keys, the staff-only keys, and then the lock, which staff may pass. The
        // first failing check decides the result key.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (!canManage(player, store, r, FlagKey.EDIT_FLAGS)) {
            result(player, false, "no_perm");
            return;
        }
        if (key.group == FlagGroup.ADMIN && !isOwner(player, r)) {
            result(player, false, "no_perm");
            return;
        }
        // MANAGE_SUBAREAS is never editable here; DAMAGE_IMMUNE only by staff outside player regions.
        if (key == FlagKey.MANAGE_SUBAREAS
                || (key == FlagKey.DAMAGE_IMMUNE
                && (r.type() == RegionType.PLAYER || r.type() == RegionType.SUBAREA
                || !op(player)))) {
            result(player, false, "staff_only");
            return;
        }
        // A lock set by configureSafezone stops non-staff from editing these keys even when they
        // have EDIT_FLAGS.
        if (r.isLocked(key) && !op(player)) {
            result(player, false, "locked");
            return;
        }
        // Each role's map is created on first use. INHERIT is stored like any other state here,
        // unlike in setPlayerOverride.
        r.roleFlags().computeIfAbsent(role,
                ignored -> new EnumMap<>(FlagKey.class)).put(key, state);
        store.touched();
        result(player, true, "saved");
        sendRegions(player);
    }

    public static void setPlayerOverride(ServerPlayer player, UUID regionId, UUID member,
            FlagKey key, FlagState state) {
        // Runs the same checks as setRoleFlag, but writes a flag for one member instead of a whole
        // role.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (!canManage(player, store, r, FlagKey.EDIT_FLAGS)) {
            result(player, false, "no_perm");
            return;
        }
        if (key.group == FlagGroup.ADMIN && !isOwner(player, r)) {
            result(player, false, "no_perm");
            return;
        }
        // Same staff-only rules as the role flags.
        if (key == FlagKey.MANAGE_SUBAREAS
                || (key == FlagKey.DAMAGE_IMMUNE
                && (r.type() == RegionType.PLAYER || r.type() == RegionType.SUBAREA
                || !op(player)))) {
            result(player, false, "staff_only");
            return;
        }
        if (r.isLocked(key) && !op(player)) {
            result(player, false, "locked");
            return;
        }
        EnumMap<FlagKey, FlagState> overrides = r.overrides().computeIfAbsent(member,
                ignored -> new EnumMap<>(FlagKey.class));
        // INHERIT deletes the override rather than storing it. If that leaves the member's map
        // empty, the map itself is removed, so overrides never holds empty entries.
        if (state == FlagState.INHERIT) {
            overrides.remove(key);
        } else {
            overrides.put(key, state);
        }
        if (overrides.isEmpty()) {
            r.overrides().remove(member);
        }
        store.touched();
        result(player, true, "saved");
        sendRegions(player);
    }

    public static void setRole(ServerPlayer player, UUID regionId, UUID target, Role role) {
        // The EDIT_PLAYERS permission is checked first. After that, Region.canAssignMember has to
        // accept this actor, this target and this role.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (!canManage(player, store, r, FlagKey.EDIT_PLAYERS)) {
            result(player, false, "no_perm");
            return;
        }
        if (!r.canAssignMember(player.getUUID(), op(player), target, role)) {
            result(player, false, "no_perm");
            return;
        }
        // PUBLIC removes the membership and leaves the banned set untouched. BANNED moves the
        // target from members into banned. Any other role lifts a ban and records the role.
        switch (role) {
            case PUBLIC -> r.members().remove(target);
            case BANNED -> {
                r.members().remove(target);
                r.banned().add(target);
            }
            default -> {
                r.banned().remove(target);
                r.members().put(target, role);
            }
        }
        store.touched();
        result(player, true, "saved");
        sendRegions(player);
    }

    public static void removePlayer(ServerPlayer player, UUID regionId, UUID target) {
        // Permission uses the same check as setRole, with PUBLIC as the target role. Removal then
        // clears the target's membership, ban and per-player overrides together.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (!canManage(player, store, r, FlagKey.EDIT_PLAYERS)) {
            result(player, false, "no_perm");
            return;
        }
        if (!r.canAssignMember(player.getUUID(), op(player), target, Role.PUBLIC)) {
            result(player, false, "no_perm");
            return;
        }
        r.members().remove(target);
        r.banned().remove(target);
        r.overrides().remove(target);
        store.touched();
        result(player, true, "saved");
        sendRegions(player);
    }

    public static void transferOwner(ServerPlayer player, UUID regionId, UUID target) {
        // Only PLAYER regions can change hands. The new owner must be online, and unless the
        // requester is staff, the new owner must be below the claim limit.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (r.type() != RegionType.PLAYER) {
            result(player, false, "no_perm");
            return;
        }
        if (!isOwner(player, r)) {
            result(player, false, "no_perm");
            return;
        }
        if (target == null || target.equals(r.ownerId())) {
            result(player, false, "cant_target_owner");
            return;
        }
        ServerPlayer newOwner = player.getServer().getPlayerList().getPlayer(target);
        if (newOwner == null) {
            result(player, false, "not_online");
            return;
        }
        if (!op(player) && store.countOwned(target) >= store.config().maxClaimsPerPlayer()) {
            result(player, false, "too_many");
            return;
        }
        UUID previousOwner = r.ownerId();
        // The new owner's member, ban and override entries are removed so the owner is not listed
        // twice. The former owner is then added as MANAGER.
        r.setOwnerId(target);
        r.members().remove(target);
        r.banned().remove(target);
        r.overrides().remove(target);
        if (previousOwner != null) {
            // The former owner stays on as a manager.
            r.members().put(previousOwner, Role.MANAGER);
        }
        store.touched();
        result(player, true, "transferred");
        sendRegions(player);
        // The identity comparisons make sure the requester, the new owner and the former owner are
        // each resynced only once, even when two of them are the same player.
        if (newOwner != player) {
            sendRegions(newOwner);
        }
        ServerPlayer previousOnline = previousOwner == null ? null
                : player.getServer().getPlayerList().getPlayer(previousOwner);
        if (previousOnline != null && previousOnline != player && previousOnline != newOwner) {
            sendRegions(previousOnline);
        }
    }

    public static void setTeleport(ServerPlayer player, UUID regionId) {
        // Requires the SET_SPAWN permission. The teleport point becomes the player's current block
        // position, which must lie inside the region in its own dimension. No region lists are
        // resent.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        if (!canManage(player, store, r, FlagKey.SET_SPAWN)) {
            result(player, false, "no_perm");
            return;
        }
        BlockPos p = player.blockPosition();
        if (!r.dimension().equals(Protection.dimId(player.level()))
                || !r.contains(p.getX(), p.getY(), p.getZ())) {
            result(player, false, "outside");
            return;
        }
        r.setTeleport(new Point(p.getX(), p.getY(), p.getZ()));
        store.touched();
        result(player, true, "saved");
    }

    public static void teleport(ServerPlayer player, UUID regionId) {
        // Without a stored teleport point, the player goes to the centre of the bounds at their
        // lowest y.
        if (!licensed(player)) {
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region r = store.byId(regionId);
        if (r == null) {
            result(player, false, "not_found");
            return;
        }
        Point to = r.teleport() != null ? r.teleport()
                : new Point(r.bounds().centerX(), r.bounds().minY(), r.bounds().centerZ());
        // Non-staff need the teleport flag to be allowed at the destination.
        if (!op(player)
                && !resolver(store).resolve(Protection.ref(player),
                FlagKey.TELEPORT_TO_REGION, r.dimension(), to.x(), to.y(), to.z()).allowed()) {
            result(player, false, "no_perm");
            return;
        }
        // The lookup yields null for an unparsable or unloaded dimension id, and that case is
        // reported as "not_found".
        ServerLevel level = levelFor(player.getServer(), r.dimension());
        if (level == null) {
            result(player, false, "not_found");
            return;
        }
        int y = safeLandingY(level, to.x(), to.y(), to.z());
        // Adding 0.5 to x and z puts the player in the middle of the block. The y value comes from
        // safeLandingY, not straight from the stored point.
        player.teleportTo(level, to.x() + 0.5, y, to.z() + 0.5,
                player.getYRot(), player.getXRot());
        result(player, true, "tp_ok");
    }

    /**
     * Tries the stored y, then alternately above and below within eight blocks, and falls back
     * to the heightmap top clamped to the build range.
     */
    private static int safeLandingY(ServerLevel level, int x, int stored, int z) {
        // The chunk is loaded before any block states are read. The min and max bounds keep a
        // floor block below and two free blocks above every candidate.
        level.getChunk(x >> 4, z >> 4);
        int min = level.getMinBuildHeight() + 1; // keep one block below for floor support
        int max = level.getMaxBuildHeight() - 2; // two free blocks for a normal player
        if (stored >= min && stored <= max && canStand(level, x, stored, z)) {
            return stored;
        }
        // Upward is tried before downward at each radius. Example: if stored y 64 and 65 are
        // blocked and 63 is free, the search returns 63 at radius 1.
        for (int radius = 1; radius <= 8; radius++) {
            int up = stored + radius;
            if (up <= max && canStand(level, x, up, z)) {
                return up;
            }
            int down = stored - radius;
            if (down >= min && canStand(level, x, down, z)) {
                return down;
            }
        }
        // If nothing within eight blocks fits, the heightmap top is clamped. In a level spanning
        // -64 to 320, that clamp keeps y between -63 and 318.
        return Mth.clamp(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                min, max);
    }

    private static boolean canStand(ServerLevel level, int x, int y, int z) {
        // A spot fits only when the feet and head blocks have empty collision shapes and the block
        // below has a non-empty one.
        BlockPos feet = new BlockPos(x, y, z);
        BlockPos head = feet.above();
        BlockPos floor = feet.below();
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                && !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty();
    }

    public static void sendRegions(ServerPlayer player) {
        // Each player receives only the regions they own or are listed as a member of, while staff
        // receive every region. This method does not check the licence.
        ClaimStore store = ClaimStore.get(player.getServer());
        UUID me = player.getUUID();
        List<RegionDto> own = new ArrayList<>();
        for (Region r : store.all()) {
            if (me.equals(r.ownerId()) || r.members().containsKey(me) || op(player)) {
                own.add(RegionDto.from(player.getServer(), r, me));
            }
        }
        Net.send(player, new S2CRegions(own));
    }

    public static void sendPlayers(ServerPlayer player) {
        // Lists each online player's UUID and profile name for the client's player picker.
        if (!licensed(player)) {
            return;
        }
        List<S2CPlayerList.Entry> list = new ArrayList<>();
        for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) {
            list.add(new S2CPlayerList.Entry(p.getUUID(), p.getGameProfile().getName()));
        }
        Net.send(player, new S2CPlayerList(list));
    }

    public static void admin(ServerPlayer player, C2SAdmin msg) {
        if (!licensed(player)) {
            return;
        }
        // Every admin operation is limited to staff. Operations not handled in the switch are
        // ignored without any reply.
        if (!op(player)) {
            result(player, false, "no_perm");
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        switch (msg.op()) {
            case TOGGLE_BYPASS -> {
                // The bypass flag is stored for the requesting player only, under their UUID.
                store.setBypass(player.getUUID(), msg.flag());
                result(player, true, msg.flag() ? "bypass_on" : "bypass_off");
            }
            case CREATE_ADMIN -> createSpecial(player, RegionType.ADMIN, msg.text());
            case CREATE_SAFEZONE -> createSpecial(player, RegionType.SAFEZONE, msg.text());
            case CONVERT_ADMIN -> convertAdmin(player, msg.region());
            default -> {
            }
        }
    }

    private static void createSpecial(ServerPlayer player, RegionType type, String requestedName) {
        // Special regions skip the claim limit and the overlap check against stored regions. They
        // still have to pass validGeometry and the external check.
        ClaimStore store = ClaimStore.get(player.getServer());
        Selection.Sel sel = Selection.of(player.getUUID());
        Cuboid cube = Selection.toCuboid(sel, store.config());
        if (cube == null || !Protection.dimId(player.level()).equals(sel.dim)) {
            result(player, false, "need_two_points");
            return;
        }
        // Special regions skip the area cap but not the other geometry limits.
        if (!validGeometry(player, cube, store.config(), true)) {
            result(player, false, "too_big");
            return;
        }
        // Special regions may not overlap external protections.
        if (externalOverlap(sel.dim, cube)) {
            result(player, false, "external_overlap");
            return;
        }
        // A null or blank name falls back to the fixed default for the type. Any other name is
        // trimmed, and NameValidator is not applied to it.
        String name = requestedName == null || requestedName.isBlank()
                ? defaultName(type) : requestedName.trim();
        // The owner is null, so only staff pass isOwner for this region. Its priority is the
        // type's base priority.
        Region region = new Region(UUID.randomUUID(), name, sel.dim, cube, type, null,
                type.basePriority, RoleMatrix.defaults());
        // The safezone flags are set before store.add, so the region is stored already configured.
        if (type == RegionType.SAFEZONE) {
            configureSafezone(region);
        }
        store.add(region);
        AdventureService.advance(player, goal -> goal.kind() == Adventure.Kind.CLAIM_CREATE, 1);
        Selection.clear(player.getUUID());
        result(player, true, "created");
        sendRegions(player);
        sendSelection(player);
    }

    private static String defaultName(RegionType type) {
        return type == RegionType.SAFEZONE ? "Spawn" : "Admin Region";
    }

    private static void configureSafezone(Region r) {
        // For every role, the listed keys are denied and DAMAGE_IMMUNE is allowed. All of those
        // keys are then locked, so non-staff cannot change them through setRoleFlag or
        // setPlayerOverride.
        FlagKey[] denied = {
                FlagKey.BREAK_BLOCKS, FlagKey.PLACE_BLOCKS, FlagKey.ATTACK_PLAYERS,
                FlagKey.ATTACK_ANIMALS, FlagKey.USE_BUCKETS, FlagKey.USE_FLINT_AND_STEEL,
                FlagKey.TRAMPLE_FARMLAND
        };
        for (Role role : Role.values()) {
            EnumMap<FlagKey, FlagState> map = r.roleFlags().computeIfAbsent(role,
                    ignored -> new EnumMap<>(FlagKey.class));
            for (FlagKey key : denied) {
                map.put(key, FlagState.DENY);
            }
            map.put(FlagKey.DAMAGE_IMMUNE, FlagState.ALLOW);
        }
        for (FlagKey key : denied) {
            r.lockedFlags().add(key);
        }
        r.lockedFlags().add(FlagKey.DAMAGE_IMMUNE);
    }

    /** Turns a region into an admin region with the admin base priority. */
    private static void convertAdmin(ServerPlayer player, UUID id) {
        // Only the type and priority change. The owner, members and flags stay as they were, and
        // only the requester is resynced.
        if (id == null) {
            result(player, false, "not_found");
            return;
        }
        ClaimStore store = ClaimStore.get(player.getServer());
        Region region = store.byId(id);
        if (region == null) {
            result(player, false, "not_found");
            return;
        }
        region.setType(RegionType.ADMIN);
        region.setPriority(RegionType.ADMIN.basePriority);
        store.touched();
        result(player, true, "saved");
        sendRegions(player);
    }

    /** First stored region in the dimension that intersects the box, ignoring the excluded id. */
    private static Region firstIntersection(ClaimStore store, String dimension,
                                            Cuboid box, UUID excluded) {
        // TerritoryGeometry.intersection does the search. A null excluded id excludes nothing.
        return TerritoryGeometry.intersection(store.all(), dimension, box, excluded);
    }

    private static ServerLevel levelFor(MinecraftServer server, String dimensionId) {
        // tryParse returns null for a malformed id. getLevel returns null when no loaded level
        // matches the key.
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private static void result(ServerPlayer player, boolean success, String message) {
        // The message is a short key such as "saved" or "no_perm", sent together with the success
        // flag.
        Net.send(player, new S2CResult(success, message));
    }
}
