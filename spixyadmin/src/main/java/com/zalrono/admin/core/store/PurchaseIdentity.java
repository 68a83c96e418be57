package com.zalrono.admin.core.store;

import java.util.UUID;

/** Checks the player id a store purchase is meant for. */
public final class PurchaseIdentity {

    private PurchaseIdentity() {
    }

    /**
     * A missing id or the all-zero (nil) UUID cannot name a player, so the purchase must wait
     * instead of being granted to nobody.
     */
    public static boolean valid(UUID minecraftUuid) {
        // Passes when either 64-bit half has any bit set. Null fails before the bits are read.
        return minecraftUuid != null
                && (minecraftUuid.getMostSignificantBits() != 0 || minecraftUuid.getLeastSignificantBits() != 0);
    }
}
