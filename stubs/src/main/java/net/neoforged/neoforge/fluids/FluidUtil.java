// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;

public final class FluidUtil {
    private FluidUtil() {}

    /**
     * The fluid a stack holds: a filled bucket holds 1000 mB of lava (lava bucket) or water (water
     * and mob buckets); the empty bucket and every other item hold none.
     */
    public static Optional<FluidStack> getFluidContained(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BucketItem)) return Optional.empty();
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (id.equals("minecraft:bucket")) return Optional.empty();
        // Other bucket items give water here, not their fluid.
        return Optional.of(new FluidStack(id.equals("minecraft:lava_bucket") ? "minecraft:lava" : "minecraft:water", 1000));
    }
}
