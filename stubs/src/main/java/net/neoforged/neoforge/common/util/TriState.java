// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.common.util;

/** Yes, no, or leave it to the default behaviour. */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
