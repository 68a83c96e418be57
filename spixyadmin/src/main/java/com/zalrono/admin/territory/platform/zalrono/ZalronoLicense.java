package com.zalrono.admin.territory.platform.zalrono;

import com.zalrono.admin.platform.adventure.AdventureService;

/** Licence enforcement follows the platform's adventure availability. */
public final class ZalronoLicense {
    private ZalronoLicense() {}

    /**
     * Licence enforcement is on exactly when the adventure service is enabled.
     */
    public static boolean enforcing() {
        return AdventureService.enabled();
    }
}
