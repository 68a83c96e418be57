package com.zalrono.admin.territory.core.config;

/** Claim shape mode, parsed from a config id. */
public enum ClaimMode {
    FULL_COLUMN,
    BOX_3D;

    public static ClaimMode fromId(String id) {
        if (id == null) {
            return FULL_COLUMN;
        }
        // Any id other than box_3d, case-insensitive, including typos, yields FULL_COLUMN.
        return id.equalsIgnoreCase("box_3d") ? BOX_3D : FULL_COLUMN;
    }
}
