package com.zalrono.admin.territory.core.rules;

/**
 * Result of evaluating a permission for a player at a position.
 */
public enum Decision {
    ALLOW,
    DENY;

    /**
     * Exactly one of allowed() and denied() is true, since the enum has only these two values.
     */
    public boolean allowed() { return this == ALLOW; }
    public boolean denied() { return this == DENY; }
}
