/*
 * Mutable state of one claimed region: bounds in a dimension, owner, members, bans, a per-role
 * flag table, per-player overrides and locked flags. roleOf resolves a player's role in a fixed
 * order: owner, then the ban set, then the member map, else PUBLIC. canAssignMember gates role
 * changes on top of that. Setters for region fields call touch(), but the timestamp and
 * nestingDepth setters do not, so stored times can be restored as they are.
 */
package com.zalrono.admin.territory.core.region;

import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.permission.RoleMatrix;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Region {

    private final UUID id;
    private String name;
    private final String dimension;
    private Cuboid bounds;
    private RegionType type;
    private UUID ownerId;
    private int priority;
    private UUID parentId;
    private boolean inheritParent;

    /** Player -> role. The owner is resolved through ownerId, not this map. */
    private final Map<UUID, Role> members = new HashMap<>();
    private final Set<UUID> banned = new HashSet<>();

    private final EnumMap<Role, EnumMap<FlagKey, FlagState>> roleFlags;
    /** player -> per-player flag overrides. */
    private final Map<UUID, EnumMap<FlagKey, FlagState>> overrides = new HashMap<>();
    private final EnumSet<FlagKey> lockedFlags = EnumSet.noneOf(FlagKey.class);

    private Point teleport;
    private long createdAt;
    private long updatedAt;

    /** Not serialized. */
    private transient int nestingDepth;

    public Region(UUID id, String name, String dimension, Cuboid bounds, RegionType type,
                  UUID ownerId, int priority, EnumMap<Role, EnumMap<FlagKey, FlagState>> roleFlags) {
        this.id = id;
        this.name = name;
        this.dimension = dimension;
        this.bounds = bounds;
        this.type = type;
        this.ownerId = ownerId;
        this.priority = priority;
        this.roleFlags = roleFlags;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
    }

    /** A freshly claimed PLAYER region with the default role matrix and no inheritance. */
    public static Region player(UUID id, String name, String dimension, Cuboid bounds, UUID ownerId) {
        // Priority comes from PLAYER.basePriority, which is 0. parentId stays null and
        // inheritParent stays false.
        return new Region(id, name, dimension, bounds, RegionType.PLAYER,
                ownerId, RegionType.PLAYER.basePriority, RoleMatrix.defaults());
    }

    public Role roleOf(UUID playerId) {
        // Ownership is checked first, so an owner who is also in the ban set or the member map
        // still resolves to OWNER.
        if (playerId != null && playerId.equals(ownerId)) return Role.OWNER;
        // Bans are checked before members, so a banned player who still has a member entry
        // resolves to BANNED.
        if (banned.contains(playerId)) return Role.BANNED;
        Role role = members.get(playerId);
        // A stray OWNER entry in members reads as PUBLIC, because only ownerId grants OWNER.
        return role == null || role == Role.OWNER ? Role.PUBLIC : role;
    }

    /** The owner or an admin may assign any non-owner role; anyone else may neither promote to manager nor change a
     * manager. The owner role and the owner's own entry can never be assigned. */
    public boolean canAssignMember(UUID actingPlayer, boolean admin, UUID targetPlayer, Role target) {
        // Example: a MEMBER moving a current MANAGER to VISITOR gets false, because roleOf(target)
        // is MANAGER. The owner or an admin doing the same gets true.
        if (targetPlayer == null || target == null || target == Role.OWNER || targetPlayer.equals(ownerId)) return false;
        boolean owner = admin || (actingPlayer != null && actingPlayer.equals(ownerId));
        return owner || (target != Role.MANAGER && roleOf(targetPlayer) != Role.MANAGER);
    }

    public FlagState roleFlag(Role role, FlagKey flag) {
        // A flag missing from the role's map reads as INHERIT. The role's own map must be present.
        return roleFlags.get(role).getOrDefault(flag, FlagState.INHERIT);
    }

    public FlagState override(UUID playerId, FlagKey flag) {
        EnumMap<FlagKey, FlagState> o = overrides.get(playerId);
        // Returns null, not INHERIT, when the player has no override map or no entry for the flag.
        // This keeps "no override" distinct from an explicit INHERIT override.
        return o == null ? null : o.get(flag);
    }

    public boolean isLocked(FlagKey flag) {
        return lockedFlags.contains(flag);
    }

    public boolean contains(int x, int y, int z) {
        return bounds.contains(x, y, z);
    }

    public void touch() {
        this.updatedAt = System.currentTimeMillis();
    }

    // --- accessors ---
    public UUID id() { return id; }
    public String name() { return name; }
    public void setName(String name) { this.name = name; touch(); }
    public String dimension() { return dimension; }
    public Cuboid bounds() { return bounds; }
    public void setBounds(Cuboid bounds) { this.bounds = bounds; touch(); }
    public RegionType type() { return type; }
    public void setType(RegionType type) { this.type = type; touch(); }
    public UUID ownerId() { return ownerId; }
    public void setOwnerId(UUID ownerId) { this.ownerId = ownerId; touch(); }
    public int priority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; touch(); }
    public UUID parentId() { return parentId; }
    public void setParentId(UUID parentId) { this.parentId = parentId; touch(); }
    public boolean inheritParent() { return inheritParent; }
    public void setInheritParent(boolean inheritParent) { this.inheritParent = inheritParent; touch(); }
    /**
     * These collection accessors hand out the live internal collections. Editing them does not
     * bump updatedAt, so call touch() afterwards.
     */
    public Map<UUID, Role> members() { return members; }
    public Set<UUID> banned() { return banned; }
    public EnumMap<Role, EnumMap<FlagKey, FlagState>> roleFlags() { return roleFlags; }
    public Map<UUID, EnumMap<FlagKey, FlagState>> overrides() { return overrides; }
    public EnumSet<FlagKey> lockedFlags() { return lockedFlags; }
    public Point teleport() { return teleport; }
    public void setTeleport(Point teleport) { this.teleport = teleport; touch(); }
    public long createdAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long updatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public int nestingDepth() { return nestingDepth; }
    public void setNestingDepth(int nestingDepth) { this.nestingDepth = nestingDepth; }
}
