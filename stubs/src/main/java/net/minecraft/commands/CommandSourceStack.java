// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and with which permission level; output goes to source. */
public class CommandSourceStack {
    /**
     * The "silent" flag that Minecraft's CommandSourceStack carries is absent here, so sendSuccess
     * and sendFailure never suppress output for that reason.
     */
    public final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** Null for the console. */
    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Sends the message to the source if it accepts success output; with broadcastToAdmins also to
     * the operators (other than the source) as a grey "[name: message]".
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        boolean toSource = source.acceptsSuccess();
        boolean toAdmins = broadcastToAdmins && source.shouldInformAdmins();
        if (!toSource && !toAdmins) return;
        Component text = message.get();
        if (toSource) source.sendSystemMessage(text);
        // Unlike Minecraft, which sends this notice only when the sendCommandFeedback game rule is
        // on and also copies it to the server log, this stub always sends it to the other
        // operators and never logs it.
        if (toAdmins) {
            Component notice = Component.literal("[" + textName + ": ").append(text).append("]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player != source && server.getPlayerList().isOp(player.getGameProfile())) {
                    player.sendSystemMessage(notice);
                }
            }
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
