// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.api.distmarker;

/** The side a piece of code runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
