// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A world (one dimension). Blocks are kept in a map of positions (absent = air), block entities
 * per chunk column; chunks are loaded on use; entities are indexed by id and UUID.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    private final int minBuildHeight;
    private final int height;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Map<BlockPos, BlockEntity>> blockEntities = new ConcurrentHashMap<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final Map<Integer, Entity> entitiesById = new ConcurrentHashMap<>();
    protected final List<Player> players = new CopyOnWriteArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // Heights come only from the dimension's path here: the overworld spans -64 to 320 and
        // every other dimension 0 to 256, whereas the game reads them from the dimension type.
        boolean overworld = dimension.location().getPath().equals("overworld");
        this.minBuildHeight = overworld ? -64 : 0;
        this.height = overworld ? 384 : 256;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /** The server of a server level; null on the client. */
    public MinecraftServer getServer() { return null; }

    public boolean isClientSide() { return isClientSide; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    // -- Height -----------------------------------------------------------------

    public int getMinBuildHeight() { return minBuildHeight; }
    public int getMaxBuildHeight() { return minBuildHeight + height; }
    public int getHeight() { return height; }

    public boolean isOutsideBuildHeight(int y) { return y < minBuildHeight || y >= getMaxBuildHeight(); }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && pos.getX() >= -30000000 && pos.getZ() >= -30000000
                && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    /** The y above the highest block of the kind in the column (the bottom when there is none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= minBuildHeight; y--) {
            BlockState state = blocks.get(new BlockPos(x, y, z));
            if (state != null && type.isOpaque().test(state)) return y + 1;
        }
        return minBuildHeight;
    }

    // -- Chunks -----------------------------------------------------------------

    public ChunkSource getChunkSource() { return chunkSource; }

    /** The chunk column, loaded if it wasn't. */
    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z, true); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean hasChunk(int x, int z) { return chunkSource.hasChunk(x, z); }

    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The live block entity map of a chunk column (shared with its LevelChunk). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos pos) {
        return blockEntities.computeIfAbsent(pos.toLong(), k -> new ConcurrentHashMap<>());
    }

    // -- Blocks -----------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, while the game gives void air there.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        Map<BlockPos, BlockEntity> column = blockEntities.get(new ChunkPos(pos).toLong());
        return column == null ? null : column.get(pos);
    }

    /** Sets a block (loading its chunk); a block with a block entity gets a fresh one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates, block callbacks or client sync happen.
        // True comes back even when the state is unchanged, where the game returns false and keeps
        // the block entity.
        if (isOutsideBuildHeight(pos.getY())) return false;
        getChunkAt(pos);
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        Map<BlockPos, BlockEntity> column = blockEntitiesIn(new ChunkPos(pos));
        column.remove(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            blockEntity.setLevel(this);
            column.put(pos, blockEntity);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Whether no colliding block (a full cube each) overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Every colliding block counts as a full cube here, and entities and the world border are
        // not checked. The game tests block shapes, some entities and the border.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX) - 1;
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY) - 1;
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
                }
            }
        }
        return true;
    }

    /** Walks the ray cell by cell and stops at the first cell the context stops at. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        Direction missFace = nearest(d.scale(-1));
        BlockPos start = new BlockPos(x, y, z);
        // Hits are found by whole cell here, with no block or fluid shapes.
        if (context.stopsAt(getBlockState(start))) return new BlockHitResult(from, missFace, start, true);
        int stepX = (int) Math.signum(d.x), stepY = (int) Math.signum(d.y), stepZ = (int) Math.signum(d.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(d.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(d.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(d.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - from.x : from.x - x) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - from.y : from.y - y) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - from.z : from.z - z) * tDeltaZ;
        while (true) {
            double t;
            Direction face;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX; x += stepX; tMaxX += tDeltaX; face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY; y += stepY; tMaxY += tDeltaY; face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ; z += stepZ; tMaxZ += tDeltaZ; face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) break;
            BlockPos pos = new BlockPos(x, y, z);
            if (context.stopsAt(getBlockState(pos))) return new BlockHitResult(from.add(d.scale(t)), face, pos, false);
        }
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
    }

    private static Direction nearest(Vec3 v) {
        Direction best = Direction.NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction dir : Direction.values()) {
            double dot = v.x * dir.getStepX() + v.y * dir.getStepY() + v.z * dir.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = dir;
            }
        }
        return best;
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    // -- Time and weather ---------------------------------------------------------

    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return raining; }
    /**
     * Thunder is a plain flag here, while the game compares thunder and rain levels that change
     * gradually.
     */
    public boolean isThundering() { return thundering && raining; }

    // -- Entities -------------------------------------------------------------------

    /**
     * Adds an entity (loading its chunk) after posting EntityJoinLevelEvent; a cancelled event
     * keeps it out.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        getChunk(entity.getBlockX() >> 4, entity.getBlockZ() >> 4);
        // An entity whose id is already present replaces the old one here, while the game refuses
        // a second entity with the same UUID.
        entitiesById.put(entity.getId(), entity);
        if (entity instanceof Player player && !players.contains(player)) players.add(player);
        onEntityAdded(entity);
        return true;
    }

    /** Takes an entity out of the level and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entitiesById.remove(entity.getId(), entity)) {
            if (entity instanceof Player player) players.remove(player);
            onEntityRemoved(entity);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    protected void onEntityAdded(Entity entity) {
    }

    protected void onEntityRemoved(Entity entity) {
    }

    public Entity getEntity(int id) { return entitiesById.get(id); }

    public List<? extends Player> players() { return players; }

    public Iterable<Entity> getAllEntities() { return entitiesById.values(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
