// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound to play. */
public interface SoundInstance {
    ResourceLocation getLocation();

    float getVolume();

    float getPitch();
}
