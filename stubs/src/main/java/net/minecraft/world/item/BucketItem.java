// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/** A bucket, empty (content Fluids.EMPTY) or holding a fluid. */
public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }
}
