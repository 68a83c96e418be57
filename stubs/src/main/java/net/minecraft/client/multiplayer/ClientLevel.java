// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of the level the player is in. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The server sends the chunks within view distance (8) of the player, so those are loaded here too. */
    @Override
    public boolean hasChunk(int x, int z) {
        // Minecraft looks up loaded chunks, not a fixed 8-chunk square.
        LocalPlayer player = Minecraft.getInstance().player;
        return super.hasChunk(x, z) || player != null && player.clientLevel == this
                && Math.abs(x - (player.getBlockX() >> 4)) <= 8 && Math.abs(z - (player.getBlockZ() >> 4)) <= 8;
    }
}
