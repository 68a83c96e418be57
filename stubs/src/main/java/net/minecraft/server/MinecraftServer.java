// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The server: its levels (overworld, the_nether, the_end), players, commands and the one "Server
 * thread" everything game-related runs on.
 *
 * <p>Host side: {@link #start} posts the start events, {@link #runTick} runs one tick (on the server
 * thread), {@link #halt} stops. Players join through getPlayerList().placeNewPlayer.
 */
public class MinecraftServer implements CommandSource {
    private static final int TICK_SAMPLES = 100;

    private final Path worldDir;
    private final ExecutorService executor;
    private volatile Thread serverThread;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final WorldData worldData;
    private final Commands commands;
    private final long[] tickTimesNanos = new long[TICK_SAMPLES];
    private volatile int tickCount;
    private volatile long averageTickTimeNanos;
    private volatile boolean running = true;
    private volatile GameProfile singleplayerProfile;

    /** Builds the levels and, through Commands, the command tree; becomes the current server. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        Path name = worldDir.toAbsolutePath().normalize().getFileName();
        this.worldData = new WorldData(name == null ? "world" : name.toString());
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Server thread");
            thread.setDaemon(true);
            serverThread = thread;
            return thread;
        });
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        // Room for 20 players, fixed here; a dedicated server reads the limit from its properties.
        this.playerList = new PlayerList(this, 20);
        ServerLifecycleHooks.setCurrentServer(this);
        this.commands = new Commands();
    }

    // ---- threads -------------------------------------------------------------------------

    /** True on the "Server thread". */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task on the server thread: at once when already there, else queued. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            executor.execute(task);
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) {
            return CompletableFuture.completedFuture(task.get());
        }
        return CompletableFuture.supplyAsync(task, executor);
    }

    /** Host: runs the task on the server thread and waits for it; exceptions come back to the caller. */
    public void runAndWait(Runnable task) {
        try {
            submit(() -> {
                task.run();
                return null;
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        }
    }

    // ---- lifecycle -----------------------------------------------------------------------

    /** Host: posts ServerAboutToStartEvent and ServerStartedEvent on the server thread and waits. */
    public void start() {
        runAndWait(() -> {
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        });
    }

    /**
     * Host, on the server thread: one tick. The tick count goes up, ServerTickEvent.Pre is posted,
     * the levels tick, for each player PlayerTickEvent.Pre and .Post are posted, then
     * ServerTickEvent.Post; the time it took feeds getAverageTickTimeNanos.
     */
    public void runTick() {
        long start = System.nanoTime();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer player : playerList.getPlayers()) {
            player.getStats().increment(player, Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
            // The two events come back to back here; in Minecraft they surround the player's own
            // tick.
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount % TICK_SAMPLES] = System.nanoTime() - start;
        long sum = 0;
        int samples = Math.min(tickCount, TICK_SAMPLES);
        for (int i = 0; i < samples; i++) sum += tickTimesNanos[i];
        averageTickTimeNanos = sum / samples;
    }

    /**
     * Stops the server on its thread: ServerStoppingEvent, every player leaves, the levels' data is
     * saved, ServerStoppedEvent; then the thread ends. With waitForShutdown the caller waits for it
     * (also when the server was halted before).
     */
    public void halt(boolean waitForShutdown) {
        if (running) {
            running = false;
            executor.execute(() -> {
                NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
                for (ServerPlayer player : playerList.getPlayers()) {
                    player.connection.disconnect(Component.literal("Server closed"));
                    playerList.remove(player);
                }
                for (ServerLevel level : levels.values()) level.save();
                NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
                if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
            });
            executor.shutdown();
        }
        if (waitForShutdown && !isSameThread()) {
            try {
                // Waits at most one minute here; Minecraft's halt joins the server thread with no
                // time limit.
                executor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** False once the server was halted. */
    public boolean isRunning() {
        return running;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The mean duration of the last (up to) 100 ticks. */
    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    // ---- world ---------------------------------------------------------------------------

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Null for a dimension the server does not have. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** The directory the world folder sits in. */
    public Path getServerDirectory() {
        Path parent = worldDir.toAbsolutePath().getParent();
        return parent != null ? parent : worldDir;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public GameRules getGameRules() {
        return worldData.getGameRules();
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // forced is ignored here and the difficulty always changes; Minecraft leaves a locked
        // difficulty alone unless forced and keeps a hardcore world on hard.
        worldData.setDifficulty(difficulty);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    // ---- players and commands ------------------------------------------------------------

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** The operator level of the profile (4 for the singleplayer owner). */
    public int getProfilePermissions(GameProfile profile) {
        if (isSingleplayerOwner(profile)) return 4;
        return playerList.getOpLevel(profile);
    }

    public boolean isSingleplayer() {
        return singleplayerProfile != null;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.equals(profile);
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: permission level 4, output to the printer as "[Server] ...". */
    public CommandSourceStack createCommandSourceStack() {
        // The console sits at the origin here; Minecraft places it at the overworld's spawn point.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld(), 4, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        ServerGamePacketListenerImpl.printer.accept("[Server] " + message.getString());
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
