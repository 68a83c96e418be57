// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core;

/** Lookup of registry entries. */
public interface HolderLookup<T> {

    /** Gives access to the registries (passed along when item stacks are saved and loaded). */
    interface Provider {
    }
}
