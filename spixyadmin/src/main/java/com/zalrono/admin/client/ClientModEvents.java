/*
 * Registers the mod's client key mappings and HUD layers on the mod event bus during client setup.
 * ClientForgeEvents polls these keys, and the game draws these overlays every frame.
 */
package com.zalrono.admin.client;

import com.zalrono.admin.client.adventure.QuestHud;
import com.zalrono.admin.client.chat.ChatHudOverlay;
import com.zalrono.admin.client.tab.TabOverlay;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    private ClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent e) {
        // Only registered mappings show up in the controls menu and receive key input. The
        // territory package has its own KeyBindings class, hence the fully qualified names.
        e.register(KeyBindings.OPEN_PANEL);
        e.register(com.zalrono.admin.territory.client.KeyBindings.OPEN);
        e.register(com.zalrono.admin.territory.client.KeyBindings.MODE);
        e.register(com.zalrono.admin.territory.client.KeyBindings.CLEAR);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiLayersEvent e) {
        // Each layer is drawn just above the vanilla layer passed first, and each needs a
        // ResourceLocation unique in the spixyadmin namespace. Chat goes above vanilla chat, the
        // tab overlay above the tab list, and the quest HUD above the experience bar.
        e.registerAbove(VanillaGuiLayers.CHAT,
                ResourceLocation.fromNamespaceAndPath("spixyadmin", "spixyadmin_chat"),
                ChatHudOverlay.INSTANCE);
        e.registerAbove(VanillaGuiLayers.TAB_LIST,
                ResourceLocation.fromNamespaceAndPath("spixyadmin", "spixyadmin_tab"),
                TabOverlay.INSTANCE);
        e.registerAbove(VanillaGuiLayers.EXPERIENCE_BAR,
                ResourceLocation.fromNamespaceAndPath("spixyadmin", "spixyadmin_quest"),
                QuestHud.INSTANCE);
    }
}
