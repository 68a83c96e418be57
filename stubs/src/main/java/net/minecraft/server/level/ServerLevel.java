// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A level of a MinecraftServer: its blocks, chunks and entities (see Level), its SavedData storage
 * (<worldDir>/data for the overworld, <worldDir>/dimensions/<namespace>/<path>/data otherwise),
 * forced chunks, time and weather. The server's game rules and difficulty apply.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Set<Long> forcedChunks = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Entity> entitiesByUuid = new ConcurrentHashMap<>();
    private int clearWeatherTime;
    private int weatherTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        ResourceLocation id = dimension.location();
        Path folder = dimension.equals(OVERWORLD) ? root
                : root.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public GameRules getGameRules() { return server.getGameRules(); }

    public Difficulty getDifficulty() { return server.getWorldData().getDifficulty(); }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<? extends Player>) players;
    }

    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }

    @Override
    protected void onEntityAdded(Entity entity) {
        entitiesByUuid.put(entity.getUUID(), entity);
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    /** Puts a joining (or arriving) player into this level. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        loadAround(player);
    }

    /** A player keeps the chunks around it loaded. */
    private void loadAround(Entity player) {
        // A fixed 5 by 5 chunks around the player; Minecraft uses the view distance.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) getChunk((player.getBlockX() >> 4) + dx, (player.getBlockZ() >> 4) + dz);
        }
    }

    /** Takes a player out of this level (leaving the game or the dimension). */
    public void removePlayerImmediately(ServerPlayer player) {
        removeEntity(player);
    }

    /** Packed ChunkPos longs of the chunks kept loaded. */
    public Set<Long> getForcedChunks() { return forcedChunks; }

    public void setDayTime(long time) { this.dayTime = time; }

    /** clearTime ticks of clear weather, or weatherTime ticks of rain (and thunder). */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.weatherTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** One game tick: time, weather countdown, and the non-player entities. */
    public void tick() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        if (getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            // Weather only ends here: once weatherTime runs out, rain and thunder stop and nothing
            // starts them again, while Minecraft rolls new clear and rain spells.
            if (clearWeatherTime > 0) {
                clearWeatherTime--;
            } else if (weatherTime > 0 && --weatherTime == 0) {
                raining = false;
                thundering = false;
            }
        }
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player) loadAround(entity);
            else if (!entity.isRemoved()) entity.tick();
        }
    }

    /** Writes the dirty SavedData of this level. */
    public void save() {
        dataStorage.save();
    }
}
