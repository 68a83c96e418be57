// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A block kind; it has one state here (no block properties). */
public class Block implements ItemLike {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        // Each block has exactly one state here, while in Minecraft a block with properties has
        // one state per combination of values.
        this.defaultState = new BlockState(this);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public boolean isAir() { return properties.air; }

    /** Whether entities collide with it (treated as a full cube when they do). */
    public boolean hasCollision() { return properties.collision && !properties.air; }

    /** Whether its faces are full and solid (something can stand on it). */
    public boolean isSolid() { return hasCollision() && properties.solid; }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** The item with the same id; air when there is none. */
    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** Settings of a block kind. */
    public static class Properties {
        boolean air;
        boolean collision = true;
        boolean solid = true;

        public static Properties of() { return new Properties(); }

        public Properties air() {
            this.air = true;
            this.collision = false;
            return this;
        }

        public Properties noCollission() {
            this.collision = false;
            return this;
        }

        /** Collides, but is not a full solid cube (doors, cactus, campfires...). */
        public Properties notSolid() {
            this.solid = false;
            return this;
        }
    }
}
