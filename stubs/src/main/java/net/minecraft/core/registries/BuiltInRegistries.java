// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The game's fixed registries; each fills itself from its declaring class on first lookup. */
public final class BuiltInRegistries {
    /**
     * Unlike Minecraft, whose registries are filled at bootstrap and then frozen, these fill on
     * first lookup and still accept later add calls.
     */
    public static final Registry<Block> BLOCK =
            new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"), Blocks::bootstrap);
    public static final Registry<Item> ITEM =
            new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"), Items::bootstrap);
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            new Registry<>(Registries.ENTITY_TYPE, null, EntityType::bootstrap);
    public static final Registry<SoundEvent> SOUND_EVENT =
            new Registry<>(Registries.SOUND_EVENT, null, SoundEvents::bootstrap);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            new Registry<>(Registries.DATA_COMPONENT_TYPE, null, DataComponents::bootstrap);
    public static final Registry<ResourceLocation> CUSTOM_STAT =
            new Registry<>(Registries.CUSTOM_STAT, null, Stats::bootstrap);
    public static final Registry<StatType<?>> STAT_TYPE =
            new Registry<>(Registries.STAT_TYPE, null, Stats::bootstrap);

    private BuiltInRegistries() {}
}
