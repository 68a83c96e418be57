// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** A ray from one point to another and what it may stop at. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Entity getEntity() { return entity; }

    /** Whether the ray stops at this cell (any stopping block counts as a full cube). */
    boolean stopsAt(BlockState state) {
        boolean blockHit = switch (block) {
            case COLLIDER -> state.blocksMotion();
            // Waterlogged blocks never stop OUTLINE or VISUAL rays here; in the game their shapes
            // do.
            case OUTLINE, VISUAL -> !state.isAir() && state.getFluidState().isEmpty();
        };
        FluidState fluidState = state.getFluidState();
        boolean fluidHit = switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> fluidState.isSource();
            case ANY -> !fluidState.isEmpty();
        };
        return blockHit || fluidHit;
    }

    /** Which block shapes stop the ray. */
    public enum Block { COLLIDER, OUTLINE, VISUAL }

    /** Which fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
