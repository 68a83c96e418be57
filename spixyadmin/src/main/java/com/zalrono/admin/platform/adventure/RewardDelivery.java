/*
 * Grants an adventure prize to a player as one unit. The item reward is first fitted into copies
 * of the main inventory slots. Only then are the real slots, the experience and the claim tag
 * updated, and the whole player record written to the world's player data file. If the claim is
 * already marked or the items do not fit, nothing changes and false is returned. If the write or
 * any step after the fit throws, everything is put back and the failure is rethrown.
 */
package com.zalrono.admin.platform.adventure;

import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.platform.store.AtomicNbt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import net.minecraft.SharedConstants;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** Transactional adventure reward delivery through the player's regular inventory. */
public final class RewardDelivery {
    private RewardDelivery() {}

    /**
     * Inventory and all rewarded experience/stat progress are committed only after
     * a complete Mojang player-data write; on failure everything is rolled back.
     */
    @SneakyThrows
    public static boolean grant(ServerPlayer player, Adventure.Prize prize, net.minecraft.nbt.CompoundTag claim) {
        if (claim.getBoolean("claimed")) return false;
        prize.validate();
        Inventory inventory = player.getInventory(); NonNullList<ItemStack> items = inventory.items;
        // Two separate copies are needed: workingItems is filled speculatively, and originalItems
        // is what a failed commit restores.
        List<ItemStack> originalItems = new ArrayList<>(), workingItems = new ArrayList<>();
        for (ItemStack stack : items) {
            originalItems.add(stack.copy());
            workingItems.add(stack.copy());
        }
        int originalXp = player.totalExperience, originalLevel = player.experienceLevel, originalScore = player.getScore();
        float originalProgress = player.experienceProgress; CompoundTag originalClaim = claim.copy();
        if (prize.count() > 0) {
            ItemStack prototype = RewardItems.stack(prize, player.registryAccess());
            int remaining = prototype.getCount();
            // Pass 0 tops up existing stacks of the same item with the same components, and pass 1
            // uses empty slots. Example: a 20-item reward and a 50-count stack with max 64 gives
            // 14 in pass 0, then 6 in the first empty slot.
            for (int pass = 0; pass < 2; ++pass)
                for (int slot = 0; slot < workingItems.size() && remaining > 0; ++slot) {
                    ItemStack current = workingItems.get(slot);
                    if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, prototype)) {
                        // Room is bounded by both the item's and the inventory's stack limit, and
                        // Math.max(0, ...) keeps an over-full stack from giving negative room.
                        int possible = Math.min(remaining, Math.max(0,
                                Math.min(current.getMaxStackSize(), player.getInventory().getMaxStackSize()) - current.getCount()));
                        current.grow(possible); remaining -= possible;
                    } else if (pass == 1 && current.isEmpty()) {
                        int possible = Math.min(remaining, Math.min(prototype.getMaxStackSize(), player.getInventory().getMaxStackSize()));
                        workingItems.set(slot, prototype.copyWithCount(possible)); remaining -= possible;
                    }
                }
            // Only the working copies were touched, so returning here leaves the player unchanged.
            if (remaining > 0) return false;
        }
        try {
            for (int i = 0; i < items.size(); i++) items.set(i, workingItems.get(i));
            player.giveExperiencePoints(prize.xp()); claim.putBoolean("claimed", true);
            // The saved player record gets a DataVersion stamp and goes to <uuid>.dat in the
            // player data directory.
            CompoundTag updated = player.saveWithoutId(new CompoundTag());
            updated.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
            AtomicNbt.write(updated, player.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat"));
        } catch (IOException | RuntimeException failure) {
            for (int i = 0; i < items.size(); i++) items.set(i, originalItems.get(i));
            player.totalExperience = originalXp; player.experienceLevel = originalLevel; player.experienceProgress = originalProgress;
            player.setScore(originalScore);
            // The claim is restored in place, by clearing every key and merging the earlier copy
            // back, so callers holding this tag see the rollback.
            for (String key : new ArrayList<>(claim.getAllKeys())) claim.remove(key); claim.merge(originalClaim);
            throw failure;
        }
        // Inventory listeners and the open menu are told about the change only after the write has
        // succeeded.
        inventory.setChanged(); player.containerMenu.broadcastChanges();
        return true;
    }
}
