/*
 * Region kinds, each with a base priority; SAFEZONE is highest.
 */
package com.zalrono.admin.territory.core.region;

public enum RegionType {
    PLAYER(0), SUBAREA(10), ADMIN(1000), SAFEZONE(2000);

    public final int basePriority;

    RegionType(int basePriority) {
        this.basePriority = basePriority;
    }
}
