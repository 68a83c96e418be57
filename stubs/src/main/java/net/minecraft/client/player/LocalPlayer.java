// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * The client's own player, made by the host with its level, its connection to the server, and
 * its id and name. Messages shown to it go to the HUD: the action bar or the chat.
 */
public class LocalPlayer extends Player {
    public final ClientLevel clientLevel;
    public final ClientPacketListener connection;
    private volatile GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID id, String name) {
        super(level, new GameProfile(id, name));
        this.clientLevel = level;
        this.connection = connection;
    }

    /** Host: the game mode the server put the player in. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft minecraft = Minecraft.getInstance();
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.getChat().addMessage(message);
    }
}
