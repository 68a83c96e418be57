// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A villager. */
public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
}
