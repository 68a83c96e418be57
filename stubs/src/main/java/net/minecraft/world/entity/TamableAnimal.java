// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** An animal a player can tame (wolf, cat...). */
public abstract class TamableAnimal extends Animal {
    /**
     * Nothing sets this, so isTame is always false here.
     */
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return ownerUUID != null; }
}
