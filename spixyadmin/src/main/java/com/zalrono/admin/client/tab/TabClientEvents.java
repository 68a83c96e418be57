/*
 * Cancels the vanilla player-list layer while ClientPlayerData reports the custom tab as active,
 * so only the custom overlay draws when TAB is held.
 */
package com.zalrono.admin.client.tab;

import com.zalrono.admin.client.ClientPlayerData;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class TabClientEvents {
    private TabClientEvents() {}

    @SubscribeEvent
    public static void onRenderOverlayPre(RenderGuiLayerEvent.Pre e) {
        // If either check fails, the vanilla list draws as usual.
        if (e.getName().equals(VanillaGuiLayers.TAB_LIST) && ClientPlayerData.tabActive())
            e.setCanceled(true);
    }
}
