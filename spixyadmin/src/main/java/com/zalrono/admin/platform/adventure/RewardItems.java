/*
 * Converts between an ItemStack and the stored prize form: item id, count, experience, and an SNBT
 * string holding only the stack's components. stack rebuilds the item after checking the id and
 * the shape of that string. capture runs stack on its own result, so any prize it returns can be
 * rebuilt.
 */
package com.zalrono.admin.platform.adventure;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zalrono.admin.core.adventure.Adventure;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Capture and bounded reconstruction of exact vanilla ItemStack components. */
public final class RewardItems {
    private RewardItems() {}

    public static Adventure.Prize capture(ItemStack held, int xp, HolderLookup.Provider access) {
        Adventure.require(!held.isEmpty(), "reward_empty_hand");
        // A one-count copy is saved and its id and count are stripped, leaving only the components
        // to keep as text, capped at 4096 characters.
        CompoundTag saved = (CompoundTag) held.copyWithCount(1).save(access);
        saved.remove("id"); saved.remove("count");
        String data = saved.isEmpty() ? "" : saved.toString();
        Adventure.require(data.length() <= 4096, "reward_data_limit");
        Adventure.Prize prize = new Adventure.Prize(BuiltInRegistries.ITEM.getKey(held.getItem()).toString(),
                Math.min(64, held.getCount()), xp, data);
        stack(prize, access);
        return prize;
    }

    public static ItemStack stack(Adventure.Prize prize, HolderLookup.Provider access) {
        prize.validate();
        if (prize.count() == 0) return ItemStack.EMPTY;
        ResourceLocation itemId = ResourceLocation.tryParse(prize.item());
        Adventure.require(itemId != null && BuiltInRegistries.ITEM.containsKey(itemId) && !itemId.toString().equals("minecraft:air"), "reward_item");
        CompoundTag tag = new CompoundTag();
        if (!prize.data().isEmpty()) {
            try { tag = TagParser.parseTag(prize.data()); }
            catch (CommandSyntaxException exception) { throw new IllegalArgumentException("reward_data", exception); }
            // The text is accepted only as a compound whose sole key is components, holding a
            // compound (NBT type 10). Any other shape ends as reward_data.
            Adventure.require(tag.getAllKeys().stream().allMatch("components"::equals), "reward_data");
            for (String key : tag.getAllKeys()) Adventure.require(tag.contains(key, 10), "reward_data");
        }
        // id and count come from the checked prize fields, not from the text.
        tag.putString("id", itemId.toString()); tag.putInt("count", prize.count());
        ItemStack result = ItemStack.parseOptional(access, tag);
        // parseOptional can yield an empty stack, which is rejected here as reward_item.
        Adventure.require(!result.isEmpty() && result.getMaxStackSize() > 0, "reward_item");
        return result;
    }
}
