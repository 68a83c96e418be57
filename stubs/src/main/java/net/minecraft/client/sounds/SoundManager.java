// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; here it keeps the most recent ones so the host can see what was played. */
public class SoundManager {
    private static final int KEPT = 64;

    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        played.add(sound);
        if (played.size() > KEPT) played.remove(0);
    }

    /** Oldest first. */
    public synchronized List<SoundInstance> getPlayed() {
        return new ArrayList<>(played);
    }
}
