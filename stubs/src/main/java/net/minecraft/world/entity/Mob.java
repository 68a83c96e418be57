// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity with its own mind: can be leashed and kept from despawning. */
public abstract class Mob extends LivingEntity {
    private Entity leashHolder;
    /**
     * Nothing sets these, so a mob is never leashed or persistent here.
     */
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isLeashed() { return leashHolder != null; }

    public boolean isPersistenceRequired() { return persistenceRequired; }
}
