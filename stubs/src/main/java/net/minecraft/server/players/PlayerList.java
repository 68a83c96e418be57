// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players online, the operators with their permission levels, and the view distances. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();
    private final Map<UUID, ServerStatsCounter> stats = new ConcurrentHashMap<>();
    private final int maxPlayers;
    private volatile int viewDistance = 10;
    private volatile int simulationDistance = 10;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Host, on the server thread: the player joins through the connection. What was saved of the player
     * is loaded, it gets its listener (player.connection), is added and cached, and OnDatapackSyncEvent
     * and PlayerLoggedInEvent are posted.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        Path file = file(player);
        if (Files.exists(file)) {
            try {
                player.load(NbtIo.readCompressed(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        new ServerGamePacketListenerImpl(server, connection, player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        // Every tab list gets the newcomer; the newcomer's gets everyone.
        for (ServerPlayer other : players) {
            other.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        }
        player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
        // The joining player is sent the server's data packs before the login event.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Host, on the server thread: the dead player comes back as a new entity on the same connection. */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), dead.getGameProfile());
        new ServerGamePacketListenerImpl(server, dead.connection.getConnection(), fresh);
        dead.serverLevel().removePlayerImmediately(dead);
        players.set(players.indexOf(dead), fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        fresh.serverLevel().addNewPlayer(fresh);
        return fresh;
    }

    /**
     * On the server thread (on quit and when the server stops): PlayerLoggedOutEvent is posted, the player
     * is saved, then it leaves the list and its level.
     */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Path file = file(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.serverLevel().removePlayerImmediately(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        for (ServerPlayer other : players) other.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
    }

    /** Where the player's position, inventory, health, experience and persistent data are kept. */
    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
    }

    /** The live list (safe to iterate while players join or leave). */
    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        // Made empty in memory here; the host loads the player's stats file and saves it.
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    /** Null when the player is not online. */
    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    /** Exact name, ignoring case; null when no such player is online. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.displayClientMessage(message, overlay);
    }

    /** Host: makes the profile an operator of the given permission level (1-4). */
    public void op(GameProfile profile, int level) {
        // The host's op takes no level. It uses the server's configured operator level and saves
        // ops.json.
        ops.put(profile.getId(), level);
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    /** The operator level of the profile, 0 when it is no operator. */
    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int distance) {
        // Only stored here; the host also sends the new distance to every player and level.
        viewDistance = distance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int distance) {
        // Only stored here, unlike the host, which passes it on.
        simulationDistance = distance;
    }
}
