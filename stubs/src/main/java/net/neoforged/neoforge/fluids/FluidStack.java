// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.fluids;

/** An amount of one fluid, in millibuckets (a bucket holds 1000). */
public class FluidStack {
    private final String fluid;
    private final int amount;

    /** fluid: its registry id, e.g. "minecraft:water". */
    public FluidStack(String fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    /**
     * Amount only; NeoForge also tests the fluid.
     */
    public boolean isEmpty() {
        return amount <= 0;
    }

    @Override
    public String toString() {
        return amount + " mB " + fluid;
    }
}
