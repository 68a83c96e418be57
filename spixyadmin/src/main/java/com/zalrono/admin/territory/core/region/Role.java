package com.zalrono.admin.territory.core.region;

public enum Role {
    OWNER, MANAGER, MEMBER, VISITOR, PUBLIC, BANNED;

    /** Roles that may be assigned to a player (OWNER and PUBLIC are not). */
    public static final Role[] ASSIGNABLE = {MANAGER, MEMBER, VISITOR, BANNED};
}
