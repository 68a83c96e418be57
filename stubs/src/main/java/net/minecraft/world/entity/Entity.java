// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Anything that lives in a level apart from blocks: id, UUID, position, rotation, motion, riding,
 * fire, custom name, the NeoForge persistent data, and removal.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    /** Position and rotation at the start of the tick (for smooth drawing). */
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    protected final RandomSource random = RandomSource.create();
    private Vec3 deltaMovement = Vec3.ZERO;
    public float fallDistance;
    private int remainingFireTicks;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    /** The server of the entity's level; null on the client. */
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RandomSource getRandom() { return random; }

    /** One game tick. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    // -- Position and rotation ------------------------------------------------------

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }

    /** Moves the entity; in its level the chunk it arrives in is loaded. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (level != null && level.getEntity(id) == this) level.getChunk(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /** Places the entity without interpolation from where it was. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /**
     * Only setPos runs here, so xo/yo/zo and the old rotations keep their previous values;
     * Minecraft's moveTo(Vec3) also resets them.
     */
    public void moveTo(Vec3 pos) { setPos(pos); }

    /** Same level, new position, rotation kept. */
    public void teleportTo(double x, double y, double z) {
        // Moves only this entity, on either side; Minecraft's teleportTo acts only in a server
        // level and also moves the passengers.
        moveTo(x, y, z, yRot, xRot);
    }

    /** (pitch, yaw). */
    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    /** The box of the entity's size around its position. */
    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public float getEyeHeight() { return type.getEyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /** The unit vector the entity looks along (yaw 0 faces +z, pitch 90 faces down). */
    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored here and the current rotation is used; Minecraft interpolates
        // from xRotO and yRotO.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }


    public double distanceToSqr(double ox, double oy, double oz) { return position().distanceToSqr(ox, oy, oz); }
    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

    // -- Riding ------------------------------------------------------------------

    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    private void ejectPassengers() {
        for (Entity passenger : passengers) passenger.stopRiding();
    }

    // -- Fire, names, messages -------------------------------------------------------

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void clearFire() { setRemainingFireTicks(0); }

    public boolean hasCustomName() { return customName != null; }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() { return getName(); }

    /** Entities other than players have no chat. */
    public void sendSystemMessage(Component message) {
    }

    /**
     * Always false here, even for level 0; Minecraft compares against a permission level of 0 and
     * returns true for level 0.
     */
    public boolean hasPermissions(int level) { return false; }

    public boolean isSpectator() { return false; }

    // -- Persistent data and saving ------------------------------------------------------

    /** NeoForge's free-form data that travels with the entity's save. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Writes the entity's state (not its type id) into the compound. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putUUID("UUID", uuid);
        // Saved as plain text and read back as a literal, which drops styling; Minecraft stores
        // the name as component JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads back what saveWithoutId wrote. */
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) setPos(number(pos, 0), number(pos, 1), number(pos, 2));
        ListTag motion = tag.getList("Motion", 6);
        // Motion is kept as read; Minecraft zeroes any component whose absolute value exceeds 10.
        if (motion.size() == 3) setDeltaMovement(number(motion, 0), number(motion, 1), number(motion, 2));
        ListTag rotation = tag.getList("Rotation", 5);
        if (rotation.size() == 2) {
            setYRot((float) number(rotation, 0));
            setXRot((float) number(rotation, 1));
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        return list;
    }

    private static double number(ListTag list, int index) {
        return ((NumericTag) list.get(index)).getAsDouble();
    }

    // -- Removal -----------------------------------------------------------------

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    /** Marks the entity removed and takes it out of its level. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        // Runs for every reason here; Minecraft leaves the vehicle only for KILLED and DISCARDED,
        // not for unloading or dimension changes.
        stopRiding();
        ejectPassengers();
        if (level != null) level.removeEntity(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
