// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

/** An item that hangs an entity (frame, painting) on a wall. */
public class HangingEntityItem extends Item {
    private final EntityType<?> type;

    public HangingEntityItem(EntityType<?> type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<?> getType() { return type; }
}
