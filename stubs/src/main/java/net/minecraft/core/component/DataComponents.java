// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core.component;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The item stack components, registered in BuiltInRegistries.DATA_COMPONENT_TYPE. */
public final class DataComponents {
    /**
     * The value here is a bare CompoundTag, where Minecraft wraps it in CustomData.
     */
    public static final DataComponentType<CompoundTag> CUSTOM_DATA = register("custom_data",
            (tag, key, value) -> tag.put(key, value.copy()), (tag, key) -> tag.getCompound(key).copy());
    /**
     * Only the plain text is kept, so styling is lost; Minecraft stores the whole component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            (tag, key, value) -> tag.putString(key, value.getString()), (tag, key) -> Component.literal(tag.getString(key)));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            CompoundTag::putInt, CompoundTag::getInt);
    /** Enchantment id to level. */
    public static final DataComponentType<CompoundTag> ENCHANTMENTS = register("enchantments",
            (tag, key, value) -> tag.put(key, value.copy()), (tag, key) -> tag.getCompound(key).copy());

    private DataComponents() {}

    /** Loads this class (and so registers its component types). */
    public static void bootstrap() {}

    private static <T> DataComponentType<T> register(String name, DataComponentType.Writer<T> writer,
                                                    BiFunction<CompoundTag, String, T> reader) {
        DataComponentType<T> type = new DataComponentType<>(writer, reader);
        BuiltInRegistries.DATA_COMPONENT_TYPE.add(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}
