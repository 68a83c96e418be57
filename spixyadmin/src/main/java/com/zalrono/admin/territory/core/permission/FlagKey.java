/*
 * Lists every region permission flag. Each flag carries the group it is shown under and whether it
 * guards a protected action. Its translation key comes from the lowercase constant name.
 */
package com.zalrono.admin.territory.core.permission;

public enum FlagKey {
    BREAK_BLOCKS(FlagGroup.BASIC, true),
    PLACE_BLOCKS(FlagGroup.BASIC, true),
    PICKUP_ITEMS(FlagGroup.BASIC, true),
    DROP_ITEMS(FlagGroup.BASIC, true),
    TRAMPLE_FARMLAND(FlagGroup.BASIC, true),

    OPEN_CONTAINERS(FlagGroup.INTERACT, true),
    USE_DOORS(FlagGroup.INTERACT, true),
    USE_TRAPDOORS(FlagGroup.INTERACT, true),
    USE_REDSTONE(FlagGroup.INTERACT, true),
    ROTATE_ITEM_FRAMES(FlagGroup.INTERACT, true),
    USE_UTILITIES(FlagGroup.INTERACT, true),
    USE_BUCKETS(FlagGroup.INTERACT, true),
    USE_FLINT_AND_STEEL(FlagGroup.INTERACT, true),

    ATTACK_PLAYERS(FlagGroup.COMBAT, true),
    ATTACK_ANIMALS(FlagGroup.COMBAT, true),
    ATTACK_MONSTERS(FlagGroup.COMBAT, false),
    DAMAGE_IMMUNE(FlagGroup.COMBAT, false),

    ENTER_REGION(FlagGroup.MOVEMENT, false),
    TELEPORT_TO_REGION(FlagGroup.MOVEMENT, false),
    USE_ENDER_PEARL(FlagGroup.MOVEMENT, false),
    USE_ELYTRA(FlagGroup.MOVEMENT, false),
    USE_VEHICLES(FlagGroup.MOVEMENT, true),

    SET_SPAWN(FlagGroup.MANAGEMENT, false),
    EDIT_PLAYERS(FlagGroup.MANAGEMENT, false),
    EDIT_FLAGS(FlagGroup.MANAGEMENT, false),
    RENAME_REGION(FlagGroup.MANAGEMENT, false),
    MANAGE_SUBAREAS(FlagGroup.MANAGEMENT, false),

    DELETE_REGION(FlagGroup.ADMIN, false),
    TRANSFER_OWNERSHIP(FlagGroup.ADMIN, false),
    CONVERT_ADMIN(FlagGroup.ADMIN, false),
    BYPASS(FlagGroup.ADMIN, false);

    public final FlagGroup group;
    /** Whether the flag guards a protected action; banned players are denied these. */
    public final boolean protectedAction;

    FlagKey(FlagGroup group, boolean protectedAction) {
        this.group = group;
        this.protectedAction = protectedAction;
    }

    public boolean deniedForBanned() {
        // Banned players are also kept from entering and teleporting, even though those two flags
        // are not protected actions. So ENTER_REGION returns true here, while DAMAGE_IMMUNE and
        // every MANAGEMENT or ADMIN flag return false.
        return this.protectedAction || this == ENTER_REGION || this == TELEPORT_TO_REGION;
    }

    /**
     * Example: BREAK_BLOCKS yields spixyadmin.territory.flag.break_blocks. The no-argument
     * toLowerCase uses the default locale.
     */
    public String translationKey() { return "spixyadmin.territory.flag." + name().toLowerCase(); }
}
