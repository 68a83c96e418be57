package com.zalrono.admin.territory.core.permission;

/** Category a flag belongs to. */
public enum FlagGroup {
    /**
     * Declaration order is the order EnumSet and EnumMap iterate flags grouped by category.
     */
    BASIC, INTERACT, COMBAT, MOVEMENT, MANAGEMENT, ADMIN;

    /**
     * Lower-cased constant name, e.g. COMBAT gives "spixyadmin.territory.group.combat".
     */
    public String translationKey() { return "spixyadmin.territory.group." + name().toLowerCase(); }
}
