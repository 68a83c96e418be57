// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core.component;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** A kind of item stack component, with how its value is written into and read from a compound. */
public final class DataComponentType<T> {
    /** Writes a value under a key of the "components" compound. */
    public interface Writer<T> {
        void write(CompoundTag components, String key, T value);
    }

    private final Writer<T> writer;
    private final BiFunction<CompoundTag, String, T> reader;

    public DataComponentType(Writer<T> writer, BiFunction<CompoundTag, String, T> reader) {
        this.writer = writer;
        this.reader = reader;
    }

    public void write(CompoundTag components, String key, T value) {
        writer.write(components, key, value);
    }

    public T read(CompoundTag components, String key) {
        return reader.apply(components, key);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return String.valueOf(id);
    }
}
