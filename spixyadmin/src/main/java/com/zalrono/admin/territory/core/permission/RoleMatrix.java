/*
 * Builds the default per-role flag table that a new player region starts from. defaults() first
 * fills each role with INHERIT for every flag, then overwrites chosen flags role by role through
 * set(). Last, it forces DAMAGE_IMMUNE to DENY for all roles. Later writes win, so the call order
 * matters where a key is written twice. Each call builds fresh maps, so a region may edit its
 * table without affecting others.
 */
package com.zalrono.admin.territory.core.permission;

import com.zalrono.admin.territory.core.region.Role;

import java.util.EnumMap;

public final class RoleMatrix {

    private RoleMatrix() {
    }

    /** Default flag states for every role. */
    public static EnumMap<Role, EnumMap<FlagKey, FlagState>> defaults() {
        EnumMap<Role, EnumMap<FlagKey, FlagState>> m = new EnumMap<>(Role.class);
        // Each role starts complete with INHERIT for every key, so set() and later lookups always
        // find a role's inner map. Flags a role never names keep INHERIT: for example
        // USE_ENDER_PEARL and USE_ELYTRA for VISITOR and PUBLIC, and the management and admin
        // flags for BANNED.
        for (Role r : Role.values()) m.put(r, blank());

        // OWNER: everything ALLOW
        for (FlagKey k : FlagKey.values()) m.get(Role.OWNER).put(k, FlagState.ALLOW);

        // MANAGER: everything ALLOW except dangerous management
        for (FlagKey k : FlagKey.values()) m.get(Role.MANAGER).put(k, FlagState.ALLOW);
        set(m, Role.MANAGER, FlagState.DENY,
                FlagKey.DELETE_REGION, FlagKey.TRANSFER_OWNERSHIP, FlagKey.CONVERT_ADMIN, FlagKey.BYPASS);
        set(m, Role.MANAGER, FlagState.INHERIT, FlagKey.ATTACK_PLAYERS);

        // MEMBER
        set(m, Role.MEMBER, FlagState.ALLOW,
                FlagKey.ENTER_REGION, FlagKey.TELEPORT_TO_REGION,
                FlagKey.BREAK_BLOCKS, FlagKey.PLACE_BLOCKS, FlagKey.PICKUP_ITEMS, FlagKey.DROP_ITEMS,
                FlagKey.TRAMPLE_FARMLAND, FlagKey.OPEN_CONTAINERS, FlagKey.USE_DOORS, FlagKey.USE_TRAPDOORS,
                FlagKey.USE_REDSTONE, FlagKey.ROTATE_ITEM_FRAMES, FlagKey.USE_UTILITIES, FlagKey.USE_BUCKETS,
                FlagKey.USE_FLINT_AND_STEEL, FlagKey.USE_VEHICLES, FlagKey.ATTACK_ANIMALS,
                FlagKey.ATTACK_MONSTERS, FlagKey.USE_ENDER_PEARL, FlagKey.USE_ELYTRA);
        set(m, Role.MEMBER, FlagState.INHERIT, FlagKey.ATTACK_PLAYERS);
        set(m, Role.MEMBER, FlagState.DENY,
                FlagKey.SET_SPAWN, FlagKey.EDIT_PLAYERS, FlagKey.EDIT_FLAGS, FlagKey.RENAME_REGION,
                FlagKey.MANAGE_SUBAREAS, FlagKey.DELETE_REGION, FlagKey.TRANSFER_OWNERSHIP,
                FlagKey.CONVERT_ADMIN, FlagKey.BYPASS);

        // VISITOR
        set(m, Role.VISITOR, FlagState.ALLOW,
                FlagKey.ENTER_REGION, FlagKey.TELEPORT_TO_REGION,
                FlagKey.USE_DOORS, FlagKey.USE_TRAPDOORS, FlagKey.ATTACK_MONSTERS, FlagKey.USE_VEHICLES);
        set(m, Role.VISITOR, FlagState.DENY,
                FlagKey.BREAK_BLOCKS, FlagKey.PLACE_BLOCKS, FlagKey.PICKUP_ITEMS, FlagKey.DROP_ITEMS,
                FlagKey.TRAMPLE_FARMLAND, FlagKey.OPEN_CONTAINERS, FlagKey.USE_REDSTONE,
                FlagKey.ROTATE_ITEM_FRAMES, FlagKey.USE_UTILITIES, FlagKey.USE_BUCKETS,
                FlagKey.USE_FLINT_AND_STEEL, FlagKey.ATTACK_PLAYERS, FlagKey.ATTACK_ANIMALS,
                FlagKey.SET_SPAWN, FlagKey.EDIT_PLAYERS, FlagKey.EDIT_FLAGS, FlagKey.RENAME_REGION,
                FlagKey.MANAGE_SUBAREAS, FlagKey.DELETE_REGION, FlagKey.TRANSFER_OWNERSHIP,
                FlagKey.CONVERT_ADMIN, FlagKey.BYPASS);

        // PUBLIC
        set(m, Role.PUBLIC, FlagState.ALLOW, FlagKey.ENTER_REGION, FlagKey.ATTACK_MONSTERS);
        set(m, Role.PUBLIC, FlagState.DENY,
                FlagKey.TELEPORT_TO_REGION, FlagKey.BREAK_BLOCKS, FlagKey.PLACE_BLOCKS, FlagKey.PICKUP_ITEMS,
                FlagKey.DROP_ITEMS, FlagKey.TRAMPLE_FARMLAND, FlagKey.OPEN_CONTAINERS, FlagKey.USE_DOORS,
                FlagKey.USE_TRAPDOORS, FlagKey.USE_REDSTONE, FlagKey.ROTATE_ITEM_FRAMES,
                FlagKey.USE_UTILITIES, FlagKey.USE_BUCKETS, FlagKey.USE_FLINT_AND_STEEL,
                FlagKey.USE_VEHICLES, FlagKey.ATTACK_PLAYERS, FlagKey.ATTACK_ANIMALS,
                FlagKey.SET_SPAWN, FlagKey.EDIT_PLAYERS, FlagKey.EDIT_FLAGS, FlagKey.RENAME_REGION,
                FlagKey.MANAGE_SUBAREAS, FlagKey.DELETE_REGION, FlagKey.TRANSFER_OWNERSHIP,
                FlagKey.CONVERT_ADMIN, FlagKey.BYPASS);

        // BANNED: deny protected actions plus enter/teleport.
        set(m, Role.BANNED, FlagState.DENY,
                FlagKey.ENTER_REGION, FlagKey.TELEPORT_TO_REGION, FlagKey.BREAK_BLOCKS, FlagKey.PLACE_BLOCKS,
                FlagKey.PICKUP_ITEMS, FlagKey.DROP_ITEMS, FlagKey.TRAMPLE_FARMLAND, FlagKey.OPEN_CONTAINERS,
                FlagKey.USE_DOORS, FlagKey.USE_TRAPDOORS, FlagKey.USE_REDSTONE, FlagKey.ROTATE_ITEM_FRAMES,
                FlagKey.USE_UTILITIES, FlagKey.USE_BUCKETS, FlagKey.USE_FLINT_AND_STEEL, FlagKey.USE_VEHICLES,
                FlagKey.ATTACK_PLAYERS, FlagKey.ATTACK_ANIMALS);

        // DAMAGE_IMMUNE defaults to DENY for everyone.
        for (Role r : Role.values()) m.get(r).put(FlagKey.DAMAGE_IMMUNE, FlagState.DENY);
        // The final DAMAGE_IMMUNE loop runs after the OWNER and MANAGER all-ALLOW loops. So OWNER
        // ends with every flag ALLOW except DAMAGE_IMMUNE, which is DENY. MANAGER also keeps
        // ATTACK_PLAYERS at INHERIT.
        return m;
    }

    /**
     * A new map per call, so roles never share an inner map and editing one role's states leaves
     * the others untouched.
     */
    private static EnumMap<FlagKey, FlagState> blank() {
        EnumMap<FlagKey, FlagState> e = new EnumMap<>(FlagKey.class);
        for (FlagKey k : FlagKey.values()) e.put(k, FlagState.INHERIT);
        return e;
    }

    /**
     * Overwrites the listed keys for one role. Passing no keys changes nothing. The role's map
     * must already exist from blank(), because e is used without a null check.
     */
    private static void set(EnumMap<Role, EnumMap<FlagKey, FlagState>> m, Role role, FlagState s, FlagKey... keys) {
        EnumMap<FlagKey, FlagState> e = m.get(role);
        for (FlagKey k : keys) e.put(k, s);
    }
}
