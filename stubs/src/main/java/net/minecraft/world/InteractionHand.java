// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world;

/** The hand an action is done with. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
