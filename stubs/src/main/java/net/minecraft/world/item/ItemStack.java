// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/**
 * A count of one item kind plus the components set on it. Saved as {id, count, components}, where
 * components maps each component id to its value.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    /** Count, then (if not empty) the item id and the components compound. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            // Items go over the wire as a UTF id string, with components as an NBT byte array.
            // Minecraft's codec sends the item by registry number and the components as a
            // component patch, so this form matches only this stub's own encode.
            int count = buffer.readVarInt();
            if (count <= 0) return EMPTY;
            ResourceLocation id = ResourceLocation.parse(buffer.readUtf());
            byte[] data = buffer.readByteArray(2097152);
            CompoundTag components;
            try {
                components = NbtIo.read(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
            stack.readComponents(components);
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) {
                buffer.writeVarInt(0);
                return;
            }
            buffer.writeVarInt(stack.count);
            buffer.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                NbtIo.write(stack.writeComponents(), new DataOutputStream(bytes));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            buffer.writeByteArray(bytes.toByteArray());
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    public Stream<TagKey<Item>> getTags() { return getItem().builtInRegistryHolder().tags(); }

    public int getMaxStackSize() { return isEmpty() ? 64 : getItem().getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    /**
     * Durability comes from the item kind alone, and no component is checked. In Minecraft the
     * stack's own max-damage, damage and unbreakable components decide this.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    public boolean isEnchanted() {
        CompoundTag enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    /** Sets (or with null removes) a component; returns the old value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(components);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.writeComponents().equals(b.writeComponents());
    }

    /** The components as a compound of component id to value, in id order. */
    private CompoundTag writeComponents() {
        CompoundTag out = new CompoundTag();
        components.entrySet().stream()
                .sorted(Comparator.comparing(e -> String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()))))
                .forEach(e -> writeComponent(out, e.getKey(), e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeComponent(CompoundTag out, DataComponentType<T> type, Object value) {
        type.write(out, BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), (T) value);
    }

    /** False when a key is not a known component. */
    private boolean readComponents(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) return false;
            components.put(type, type.read(tag, key));
        }
        return true;
    }

    /** Throws for an empty stack, which has no saved form. */
    public Tag save(HolderLookup.Provider provider) {
        return save(provider, new CompoundTag());
    }

    /** Writes id, count and components into the given compound (which may hold other keys). */
    public Tag save(HolderLookup.Provider provider, CompoundTag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        into.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        into.putInt("count", count);
        CompoundTag saved = writeComponents();
        if (!saved.isEmpty()) into.put("components", saved);
        return into;
    }

    /** An empty stack for an empty tag or one that can't be read. */
    public static ItemStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        int count = tag.contains("count") ? tag.getInt("count") : 1;
        if (count <= 0 || count > 99) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        if (tag.contains("components") && !stack.readComponents(tag.getCompound("components"))) return EMPTY;
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
