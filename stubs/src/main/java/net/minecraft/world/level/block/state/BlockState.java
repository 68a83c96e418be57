// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The state of a block cell; one per block kind here. */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }

    public Stream<TagKey<Block>> getTags() { return block.builtInRegistryHolder().tags(); }

    public boolean isAir() { return block.isAir(); }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public boolean blocksMotion() { return block.hasCollision(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // This is a full cube or nothing here, whereas Minecraft gives doors, chests and cactus
        // partial shapes.
        return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** Whether the given face is a full solid face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return block.isSolid();
    }

    @Override
    public String toString() { return "Block{" + block + "}"; }
}
