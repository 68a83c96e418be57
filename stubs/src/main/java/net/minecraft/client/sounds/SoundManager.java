// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; no sound is played here. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
