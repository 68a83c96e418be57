// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world;

/** The outcome of an interaction. */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
