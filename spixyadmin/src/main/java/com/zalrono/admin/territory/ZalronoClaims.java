/*
 * Constants holder sharing the mod identifier and ZalronoAdmin's logger.
 */
package com.zalrono.admin.territory;

import com.zalrono.admin.ZalronoAdmin;

import org.slf4j.Logger;

public final class ZalronoClaims {
    public static final String MOD_ID = "spixyadmin";
    public static final Logger LOG = ZalronoAdmin.LOG;

    /**
     * Private constructor blocks instantiation.
     */
    private ZalronoClaims() {}
}
