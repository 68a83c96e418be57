// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** An explosion in a level. */
public class ExplosionEvent extends Event {
    private final Level level;

    public ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * The explosion has computed what it hits; handlers may remove blocks and entities from the
     * lists, and the host destroys / damages only what remains after posting.
     */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> affectedEntities;

        /** Both lists must be mutable. */
        public Detonate(Level level, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
            super(level);
            this.affectedBlocks = affectedBlocks;
            this.affectedEntities = affectedEntities;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }

        public List<Entity> getAffectedEntities() {
            return affectedEntities;
        }
    }
}
