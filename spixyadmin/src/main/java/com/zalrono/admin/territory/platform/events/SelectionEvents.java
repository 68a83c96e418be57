/*
 * Handles block clicks on the server and turns them into claim selection corners when the player
 * holds the configured claim tool and has selection mode switched on. A left click records corner
 * 0 and a right click records corner 1, both through ClaimService.selectPoint. The click is then
 * cancelled so it does not also act on the block. holdingTool decides which item counts as the
 * tool by comparing registry ids.
 */
package com.zalrono.admin.territory.platform.events;

import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.Selection;
import com.zalrono.admin.territory.platform.zalrono.ZalronoLicense;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Routes the configured claim-tool left/right click on blocks into selection
 * points (only while the player has toggled selection mode on).
 */
@EventBusSubscriber(modid = "spixyadmin")
public final class SelectionEvents {
    private SelectionEvents() {}

    /**
     * HIGHEST priority runs this handler before listeners at lower priorities, so they see the
     * event already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // When ZalronoLicense.enforcing() is false, clicks pass through untouched and no point is
        // stored.
        if (!ZalronoLicense.enforcing()) return;
        // The event also fires for non-server players, for example on the client side. Selection
        // state and ClaimService work only with a ServerPlayer, so those events are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Both conditions must hold. A player who holds the tool with selection mode off, or who
        // has the mode on but holds another item, gets normal block behaviour.
        if (!holdingTool(player) || !Selection.active(player.getUUID())) return;
        ClaimService.selectPoint(player, 0, event.getPos());
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!ZalronoLicense.enforcing()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!holdingTool(player) || !Selection.active(player.getUUID())) return;
        // Right click passes corner index 1; the left-click handler passes 0.
        ClaimService.selectPoint(player, 1, event.getPos());
        event.setCanceled(true);
        // Alongside the cancel, the interaction is reported as SUCCESS instead of the default
        // result for a cancelled event.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Only the main hand is checked, and only an exact match against the claimTool string from the
     * server's ClaimStore config counts. For example, a held item whose id prints as
     * "minecraft:stick" matches only a configured value of exactly "minecraft:stick". An empty
     * hand returns false before any registry lookup.
     */
    private static boolean holdingTool(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(held.getItem());
        String tool = ClaimStore.get(player.getServer()).config().claimTool();
        return id != null && id.toString().equals(tool);
    }
}
