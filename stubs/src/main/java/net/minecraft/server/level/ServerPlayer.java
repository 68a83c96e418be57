// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A player on the server. connection is set when the player joins (PlayerList.placeNewPlayer) and
 * carries everything sent to the player; permissions come from the server's operator list.
 */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl connection;
    private Entity camera = this;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Kept by the player list per player, so they outlive a respawn. */
    public ServerStatsCounter getStats() {
        return server.getPlayerList().getPlayerStats(this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** With overlay the text goes above the hotbar instead of the chat. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    /** Sets the mode and the abilities that go with it; false when the player already had it. */
    public boolean setGameMode(GameType type) {
        // No PlayerChangeGameModeEvent is posted and the client is not told of the change here,
        // unlike Minecraft with NeoForge.
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        setAbilities(type);
        onUpdateAbilities();
        if (type != GameType.SPECTATOR) setCamera(this);
        return true;
    }

    private void setAbilities(GameType type) {
        Abilities abilities = getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayfly = abilities.invulnerable;
        abilities.flying = type == GameType.SPECTATOR || (abilities.flying && type == GameType.CREATIVE);
    }

    /** A player read back on joining gets the abilities of its game mode. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAbilities(gameMode.getGameModeForPlayer());
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** The entity whose view the player sees (itself unless spectating another). */
    public Entity getCamera() {
        return camera;
    }

    public void setCamera(Entity entity) {
        camera = entity == null ? this : entity;
    }

    /** Moves the player to the position; into another level, PlayerChangedDimensionEvent follows. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level == level()) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        serverLevel().removePlayerImmediately(this);
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        level.addNewPlayer(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    /** Runs commands as this player, with its operator level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getRotationVector(), serverLevel(),
                server.getProfilePermissions(getGameProfile()), getGameProfile().getName(), getDisplayName(), server, this);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
