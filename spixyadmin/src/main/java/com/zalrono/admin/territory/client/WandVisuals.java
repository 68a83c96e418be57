package com.zalrono.admin.territory.client;

import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Wand-held state for input suppression, plus the wooden axe's "claim_mode"
 * item property, which is 1 for the local player's main-hand axe while the
 * wand is active.
 */
@EventBusSubscriber(modid = "spixyadmin", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WandVisuals {

    public static boolean active() {
        S2CSelectionUpdate sel = ClientClaimData.selection();
        Minecraft mc = Minecraft.getInstance();
        // The wand counts as active only while all of these hold. It switches off as soon as the
        // server's license flag drops or the axe leaves the main hand.
        return sel != null
                && sel.wand
                // only while the server reports a license
                && ClientClaimData.serverLicensed()
                && mc.player != null
                && mc.player.getMainHandItem().is(Items.WOODEN_AXE);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Item properties are registered via enqueueWork so registration runs on the main thread
        // and not on the parallel setup thread.
        e.enqueueWork(() -> ItemProperties.register(Items.WOODEN_AXE,
                ResourceLocation.fromNamespaceAndPath("spixyadmin", "claim_mode"),
                (stack, level, entity, seed) -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Uses identity comparison, so only the exact main-hand stack of the local
                    // player reads 1. Copies, other entities and the off hand read 0.
                    return active() && entity == mc.player && stack == mc.player.getMainHandItem() ? 1f : 0f;
                }));
    }
}
