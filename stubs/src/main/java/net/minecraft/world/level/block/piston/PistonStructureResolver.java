// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Works out which blocks a piston moves: the line of blocks in front of it (at most 12), ending
 * at air or at a block without collision, which is destroyed.
 */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        if (extending) {
            this.pushDirection = pistonDirection;
            this.startPos = pistonPos.relative(pistonDirection);
        } else {
            this.pushDirection = pistonDirection.getOpposite();
            this.startPos = pistonPos.relative(pistonDirection, 2);
        }
    }

    /** Fills the push and destroy lists; false when the blocks can't be moved. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        BlockState state = level.getBlockState(pos);
        if (!extending) {
            // Pulling takes only the one block in front of the head, if it can move.
            if (state.isAir() || !state.blocksMotion()) return true;
            if (!movable(state)) return true;
            toPush.add(pos);
            return true;
        }
        while (!state.isAir()) {
            // Here a missing collision decides that a block is destroyed, whereas Minecraft goes
            // by each block's push reaction.
            if (!state.blocksMotion()) {
                toDestroy.add(pos);
                return true;
            }
            if (!movable(state) || toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
            if (!level.isInWorldBounds(pos)) return false;
            state = level.getBlockState(pos);
        }
        return true;
    }

    /**
     * Minecraft also refuses crying obsidian, respawn anchors, unbreakable blocks and cells beyond
     * the world border.
     */
    private static boolean movable(BlockState state) {
        return !state.is(Blocks.BEDROCK) && !state.is(Blocks.OBSIDIAN) && !(state.getBlock() instanceof EntityBlock);
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
}
