/*
 * Checks the default table from RoleMatrix.defaults(), which maps each role to a state for each
 * flag. Every role has an entry for every FlagKey, and DAMAGE_IMMUNE is denied to all roles. The
 * owner is allowed every other flag, while managers and members are denied the owner-only actions.
 * A sample of cells for the lower roles have fixed values. The last steps change a returned table
 * and ask again, expecting each call to give a fresh, unchanged table.
 */
package com.zalrono.admin.territory.core.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.core.region.Role;

import java.util.EnumMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class RoleMatrixTest extends HostTestBase {

    @Test
    void defaultsGrantEachRoleItsShareAndNoOneDamageImmunity() {
        EnumMap<Role, EnumMap<FlagKey, FlagState>> m = RoleMatrix.defaults();
        for (Role role : Role.values()) {
            assertEquals(FlagState.DENY, m.get(role).get(FlagKey.DAMAGE_IMMUNE), role.name());
            // Each role's map must be the size of FlagKey.values(), so no flag is missing from any
            // role.
            assertEquals(FlagKey.values().length, m.get(role).size(), role.name());
        }
        for (FlagKey k : FlagKey.values()) {
            if (k != FlagKey.DAMAGE_IMMUNE) assertEquals(FlagState.ALLOW, m.get(Role.OWNER).get(k), k.name());
        }
        // These four actions are denied to both MANAGER and MEMBER. EDIT_PLAYERS separates the
        // two, being allowed only for MANAGER.
        for (FlagKey k : List.of(FlagKey.DELETE_REGION, FlagKey.TRANSFER_OWNERSHIP, FlagKey.CONVERT_ADMIN, FlagKey.BYPASS)) {
            assertEquals(FlagState.DENY, m.get(Role.MANAGER).get(k), k.name());
            assertEquals(FlagState.DENY, m.get(Role.MEMBER).get(k), k.name());
        }
        assertEquals(FlagState.ALLOW, m.get(Role.MANAGER).get(FlagKey.EDIT_PLAYERS));
        assertEquals(FlagState.DENY, m.get(Role.MEMBER).get(FlagKey.EDIT_PLAYERS));

        // Each row gives a role, a flag and the expected state. The INHERIT cells are deliberately
        // left to be decided elsewhere rather than fixed.
        Object[][] cells = {
                {Role.MEMBER, FlagKey.BREAK_BLOCKS, FlagState.ALLOW},
                {Role.MEMBER, FlagKey.OPEN_CONTAINERS, FlagState.ALLOW},
                {Role.VISITOR, FlagKey.BREAK_BLOCKS, FlagState.DENY},
                {Role.VISITOR, FlagKey.USE_DOORS, FlagState.ALLOW},
                {Role.VISITOR, FlagKey.OPEN_CONTAINERS, FlagState.DENY},
                {Role.PUBLIC, FlagKey.ENTER_REGION, FlagState.ALLOW},
                {Role.PUBLIC, FlagKey.USE_DOORS, FlagState.DENY},
                {Role.PUBLIC, FlagKey.TELEPORT_TO_REGION, FlagState.DENY},
                {Role.BANNED, FlagKey.ENTER_REGION, FlagState.DENY},
                {Role.BANNED, FlagKey.ATTACK_MONSTERS, FlagState.INHERIT},
        };
        for (Object[] c : cells) assertEquals(c[2], m.get((Role) c[0]).get((FlagKey) c[1]), c[0] + " " + c[1]);
        for (Role role : List.of(Role.MANAGER, Role.MEMBER)) {
            assertEquals(FlagState.INHERIT, m.get(role).get(FlagKey.ATTACK_PLAYERS), role.name());
        }

        // Changing the returned map must not affect later calls. A new call gives a different map
        // object that still has ALLOW.
        m.get(Role.MEMBER).put(FlagKey.BREAK_BLOCKS, FlagState.DENY);
        assertNotSame(m.get(Role.MEMBER), RoleMatrix.defaults().get(Role.MEMBER));
        assertEquals(FlagState.ALLOW, RoleMatrix.defaults().get(Role.MEMBER).get(FlagKey.BREAK_BLOCKS));
    }
}
