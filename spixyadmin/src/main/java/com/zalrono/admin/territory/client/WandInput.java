/*
 * While WandVisuals.active() holds, intercepts client block clicks at the highest priority, sends
 * the clicked position to the server as corner 0 or 1, and cancels the event so the click does
 * nothing else in the world.
 */
package com.zalrono.admin.territory.client;

import com.zalrono.admin.territory.platform.net.Net;
import com.zalrono.admin.territory.platform.net.packet.C2SSelectPoint;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Swallows block interactions while the wand is active. Left-click sends
 * corner one, main-hand right-click sends corner two.
 */
@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class WandInput {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void left(PlayerInteractEvent.LeftClickBlock e) {
        if (!e.getLevel().isClientSide || !WandVisuals.active()) return;
        // Left-click events arrive with several actions while the button is held; only START sends
        // a corner, but every action is cancelled so the block is never mined.
        if (e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            Net.toServer(new C2SSelectPoint(0, e.getPos()));
        }
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void right(PlayerInteractEvent.RightClickBlock e) {
        if (!e.getLevel().isClientSide || !WandVisuals.active()) return;
        // The event fires once per hand; the off-hand one is cancelled without sending, so one
        // click sends one corner.
        if (e.getHand() == InteractionHand.MAIN_HAND) {
            Net.toServer(new C2SSelectPoint(1, e.getPos()));
        }
        e.setCanceled(true);
        // Reports the cancelled click as handled instead of letting it fall through as a failed
        // interaction.
        e.setCancellationResult(InteractionResult.SUCCESS);
    }
}
