/*
 * Runs once per client tick after the game's update: drains queued presses of the three mod key
 * bindings, drops a selection that belongs to another dimension, and clears the client claim cache
 * on logout. Requests go to the server only when the connection reports the mod channel as present
 * on the remote side, so the keys do nothing on servers without the mod. Only the open key tells
 * the player why nothing happened.
 */
package com.zalrono.admin.territory.client;

import com.zalrono.admin.territory.client.screen.ClaimScreen;
import com.zalrono.admin.territory.platform.net.Net;
import com.zalrono.admin.territory.platform.net.packet.C2SRequest;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side ticking: open claims, toggle the wand, clear the selection. */
@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // No local player means no world is loaded, so queued presses stay unconsumed until one
        // is.
        if (mc.player == null) return;

        // Each loop drains every press queued since the last tick; presses made while a screen is
        // open are consumed and dropped, not deferred.
        while (KeyBindings.MODE.consumeClick()) {
            if (mc.screen != null) continue;
            // The wand toggle needs a wooden axe in the main hand; with any other item the press
            // is silently ignored.
            if (mc.player.getMainHandItem().is(Items.WOODEN_AXE)
                    && mc.getConnection() != null
                    && Net.CHANNEL.isRemotePresent(mc.getConnection().getConnection())) {
                Net.toServer(new C2SRequest(C2SRequest.Req.TOGGLE_WAND));
            }
        }

        while (KeyBindings.CLEAR.consumeClick()) {
            if (mc.screen != null) continue;
            if (mc.getConnection() != null
                    && Net.CHANNEL.isRemotePresent(mc.getConnection().getConnection())) {
                Net.toServer(new C2SRequest(C2SRequest.Req.CLEAR_SELECTION));
            }
        }

        // Drop a selection from another dimension and ask the server for the current one.
        S2CSelectionUpdate sel = ClientClaimData.selection();
        if (sel != null && mc.level != null
                && !mc.level.dimension().location().toString().equals(sel.dimension)) {
            // Clearing first stops this check from firing again on the next tick, since the
            // selection is now null until the server's reply arrives.
            ClientClaimData.onSelection(null);
            if (mc.getConnection() != null
                    && Net.CHANNEL.isRemotePresent(mc.getConnection().getConnection())) {
                Net.toServer(new C2SRequest(C2SRequest.Req.SELECTION));
            }
        }

        while (KeyBindings.OPEN.consumeClick()) {
            if (mc.screen != null) continue;
            boolean onTerritoryServer = mc.getConnection() != null
                    && Net.CHANNEL.isRemotePresent(mc.getConnection().getConnection());
            if (!onTerritoryServer) {
                // The true flag shows the message on the action bar instead of in chat.
                mc.player.displayClientMessage(Component.translatable("spixyadmin.territory.msg.not_on_server"), true);
                continue;
            }
            mc.setScreen(new ClaimScreen());
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // Cached selection and region data would otherwise carry over to the next server joined.
        ClientClaimData.clear();
    }
}
