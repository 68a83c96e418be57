// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client;

/** How far the frame lies between two game ticks. */
@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
