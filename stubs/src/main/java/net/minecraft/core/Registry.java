// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Id to value registry with tags. The entries are registered by the class that declares them
 * (Blocks, Items, ...), which is loaded on the first lookup.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Runnable bootstrap;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();

    /** defaultId: the entry get() answers for an unknown id (null: none). */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    /**
     * Loads the declaring class. Another thread waits here until that class is done registering;
     * the registering thread itself passes straight through.
     */
    private void ensureLoaded() {
        if (bootstrap != null) bootstrap.run();
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String path, T value) {
        return register(registry, ResourceLocation.withDefaultNamespace(path), value);
    }

    public synchronized Holder.Reference<T> add(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Puts values into a tag (a host-side setup helper). */
    @SafeVarargs
    public final synchronized void bindTag(TagKey<T> tag, T... values) {
        Set<T> members = tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
        Collections.addAll(members, values);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** The id of a registered value, null for a value that was never registered. */
    public ResourceLocation getKey(T value) {
        ensureLoaded();
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    /** The value under the id; the default entry (or null) for an unknown id. */
    public T get(ResourceLocation id) {
        ensureLoaded();
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    /** The holder of a registered value. */
    public Holder.Reference<T> wrapAsHolder(T value) {
        ensureLoaded();
        Holder.Reference<T> holder = byValue.get(value);
        if (holder == null) throw new IllegalStateException("Unregistered value in " + key.location() + ": " + value);
        return holder;
    }

    public boolean containsKey(ResourceLocation id) {
        ensureLoaded();
        return byId.containsKey(id);
    }

    public Stream<TagKey<T>> getTagNames() {
        ensureLoaded();
        return tags.keySet().stream();
    }

    boolean isInTag(TagKey<T> tag, T value) {
        ensureLoaded();
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    Stream<TagKey<T>> tagsOf(T value) {
        ensureLoaded();
        Set<TagKey<T>> out = new LinkedHashSet<>();
        tags.forEach((tag, members) -> {
            if (members.contains(value)) out.add(tag);
        });
        return out.stream();
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
