// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** An entity is about to teleport to the target position; cancelling keeps it in place. */
public class EntityTeleportEvent extends Event implements ICancellableEvent {
    private final Entity entity;
    private final double targetX;
    private final double targetY;
    private final double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        this.entity = entity;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    /** A player lands a thrown ender pearl. */
    public static class EnderPearl extends EntityTeleportEvent {
        public EnderPearl(ServerPlayer player, double targetX, double targetY, double targetZ) {
            super(player, targetX, targetY, targetZ);
        }
    }
}
