// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A piston at pos extends or retracts towards direction. */
public class PistonEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final Direction direction;
    private final PistonMoveType moveType;
    private final PistonStructureResolver structureHelper;

    /** structureHelper: the resolver of the blocks the move touches, or null. */
    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType,
                       PistonStructureResolver structureHelper) {
        this.level = level;
        this.pos = pos;
        this.direction = direction;
        this.moveType = moveType;
        this.structureHelper = structureHelper;
    }

    public Level getLevel() {
        return level;
    }

    /** The piston's own position. */
    public BlockPos getPos() {
        return pos;
    }

    /** The way the piston faces. */
    public Direction getDirection() {
        return direction;
    }

    public PistonMoveType getPistonMoveType() {
        return moveType;
    }

    /**
     * Returns the resolver passed in, possibly null; NeoForge builds a new one from pos, direction
     * and move type.
     */
    public PistonStructureResolver getStructureHelper() {
        return structureHelper;
    }

    /** Before the piston moves; cancelling stops the move. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType,
                   PistonStructureResolver structureHelper) {
            super(level, pos, direction, moveType, structureHelper);
        }
    }

    public enum PistonMoveType {
        EXTEND(true),
        RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }
}
