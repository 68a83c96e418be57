// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A server player's game mode. */
public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** False when the player already has that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        // The previous mode is not kept here, unlike Minecraft.
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }
}
