/*
 * While a CinematicScreen is open, these client event handlers hide the first-person hand, the
 * local player's model and the local player's name tag. Other entities still render.
 */
package com.zalrono.admin.client.adventure;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.util.TriState;

@EventBusSubscriber(value = Dist.CLIENT, modid = "spixyadmin")
public final class CinematicHooks {
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (Minecraft.getInstance().screen
                instanceof CinematicScreen) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void body(RenderPlayerEvent.Pre event) {
        Minecraft minecraft =
                Minecraft.getInstance();
        if (minecraft.screen
                instanceof CinematicScreen
                && event.getEntity()
                == minecraft.player) {
            event.setCanceled(true);
        }
    }

    /**
     * Name tags are hidden by forcing setCanRender to FALSE rather than cancelling, and only for
     * the local player.
     */
    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        Minecraft minecraft =
                Minecraft.getInstance();
        if (minecraft.screen
                instanceof CinematicScreen
                && event.getEntity()
                == minecraft.player) {
            event.setCanRender(TriState.FALSE);
        }
    }
}
