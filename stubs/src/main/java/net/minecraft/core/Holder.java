// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A handle to a value, usually a registry entry. */
public interface Holder<T> {
    T value();

    /** A registry entry: its key, its value and the tags it is in. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final ResourceKey<T> key;
        private final T value;

        Reference(Registry<T> registry, ResourceKey<T> key, T value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() { return value; }

        public ResourceKey<T> key() { return key; }

        public boolean is(ResourceLocation id) { return key.location().equals(id); }

        public boolean is(TagKey<T> tag) { return registry.isInTag(tag, value); }

        public Stream<TagKey<T>> tags() { return registry.tagsOf(value); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
