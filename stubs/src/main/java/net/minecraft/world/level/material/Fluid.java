// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.material;

/** A fluid kind (water, lava, or none). */
public class Fluid {
    private final String name;
    private final FluidState sourceState;

    Fluid(String name) {
        this.name = name;
        this.sourceState = new FluidState(this, true);
    }

    public FluidState defaultFluidState() { return sourceState; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
