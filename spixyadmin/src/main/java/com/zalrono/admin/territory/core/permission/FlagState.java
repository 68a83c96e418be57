package com.zalrono.admin.territory.core.permission;

/** Stan jednej flagi w danym zakresie. */
public enum FlagState {
    ALLOW, DENY, INHERIT;

    /** Cykl UI ALLOW -> DENY -> INHERIT -> ALLOW. */
    public FlagState cycle() {
        return switch (this) {
            case ALLOW -> DENY;
            case DENY -> INHERIT;
            case INHERIT -> ALLOW;
        };
    }
}
