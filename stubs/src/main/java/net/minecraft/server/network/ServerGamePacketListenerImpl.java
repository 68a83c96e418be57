// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The server's end of one player's connection. Everything sent to the player passes send(...); each
 * piece of text the player would see becomes a line in received() and goes to the printer.
 */
public class ServerGamePacketListenerImpl {
    /** Gets every visible line as "[player name] text"; the host may replace it. */
    public static volatile Consumer<String> printer = System.out::println;

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<CustomPacketPayload> payloads = Collections.synchronizedList(new ArrayList<>());
    private volatile int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
        player.connection = this;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The round trip time in milliseconds (the in-process link has none). */
    public int latency() {
        return latency;
    }

    /** True when the player's side registered the payload's channel (and this side did). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(connection, ConnectionProtocol.PLAY, type.id());
    }

    /** The visible lines the player got, oldest first. */
    public List<String> received() {
        return received;
    }

    /** Every payload sent to the player, oldest first (also those that went on to the client). */
    public List<CustomPacketPayload> payloads() {
        return payloads;
    }

    /**
     * Packets not matched below are dropped here; Minecraft sends every packet to the client.
     */
    public void send(Packet packet) {
        if (!connection.isConnected()) return;
        if (packet instanceof ClientboundSystemChatPacket chat) {
            record((chat.overlay() ? "actionbar: " : "") + chat.content().getString());
            // The in-process client receives the line as the game's client does.
            ClientPacketListener client = connection.isClientBound() ? Minecraft.getInstance().getConnection() : null;
            if (client != null) client.handleSystemChat(chat.content(), chat.overlay());
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            record("title: " + title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            record("subtitle: " + subtitle.text().getString());
        } else if (packet instanceof ClientboundSetActionBarTextPacket actionBar) {
            record("actionbar: " + actionBar.text().getString());
        } else if (packet instanceof ClientboundBossEventPacket boss) {
            record(boss.name() != null ? "bossbar: " + boss.name().getString() : "bossbar removed");
        } else if (connection.isClientBound() && (packet instanceof ClientboundPlayerInfoUpdatePacket
                || packet instanceof ClientboundPlayerInfoRemovePacket)) {
            // The in-process client keeps the tab list it is sent.
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> {
                ClientPacketListener listener = client.getConnection();
                if (listener == null) return;
                if (packet instanceof ClientboundPlayerInfoUpdatePacket info) {
                    info.profiles().forEach(profile -> listener.addPlayer(new PlayerInfo(profile, 0)));
                } else {
                    ((ClientboundPlayerInfoRemovePacket) packet).profileIds().forEach(listener::removePlayer);
                }
            });
        }
    }

    /** Records the payload; it reaches the in-process client when this connection is bound to it. */
    public void send(CustomPacketPayload payload) {
        if (!connection.isConnected()) return;
        if (NetworkRegistry.sendToClient(player, payload)) payloads.add(payload);
    }

    /** Moves the player within its level. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // The player moves at once here; Minecraft sends the position to the client and waits for
        // it to confirm.
        player.moveTo(x, y, z, yRot, xRot);
    }

    /** Shows the reason to the player, closes the connection and takes the player off the server. */
    public void disconnect(Component reason) {
        if (!connection.isConnected()) return;
        record("disconnected: " + reason.getString());
        connection.disconnect(reason);
        server.execute(() -> server.getPlayerList().remove(player));
    }

    /**
     * Host: a chat line typed by the player. On the server thread ServerChatEvent is posted; unless
     * cancelled, "<name> message" goes to every player.
     */
    public void handleChat(String message) {
        // The line goes out as a system message here; Minecraft broadcasts a signed player chat
        // message laid out by its chat type.
        server.execute(() -> {
            ServerChatEvent event = new ServerChatEvent(player, Component.literal(message));
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return;
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage()), false);
        });
    }

    /** Host: a command typed by the player (without or with the "/"), run on the server thread. */
    public void handleChatCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }

    private void record(String text) {
        received.add(text);
        printer.accept("[" + player.getGameProfile().getName() + "] " + text);
    }
}
