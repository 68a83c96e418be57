package com.zalrono.admin.territory.core.rules;

import java.util.UUID;

/**
 * Lightweight identity used by rule evaluation: a UUID plus a name for
 * messages, which defaults to the UUID text.
 */
public interface PlayerRef {
    UUID uuid();
    /**
     * Without an override, messages show the UUID text.
     */
    default String name() { return uuid().toString(); }
}
