package com.zalrono.admin.client.chat;

import com.zalrono.admin.client.ClientPlayerData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Registered on the game event bus (no bus given), like TabClientEvents: while the mod's chat is
 * active it stands in for the vanilla chat screen and HUD, and every ordinary chat line the client
 * receives goes into the GLOBAL channel.
 */
@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class ChatClientEvents {
    private ChatClientEvents() {}

    /**
     * While the mod's chat is inactive, the vanilla layer draws as usual.
     */
    @SubscribeEvent
    public static void onRenderOverlayPre(RenderGuiLayerEvent.Pre e) {
        // ChatHudOverlay draws instead, so the two never draw together.
        if (e.getName().equals(VanillaGuiLayers.CHAT) && ClientPlayerData.chatActive())
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening e) {
        // Only the plain chat screen (the chat and command keys), not its subclasses such as the
        // in-bed chat; the command key starts the draft with "/".
        if (e.getNewScreen() != null && e.getNewScreen().getClass() == ChatScreen.class && ClientPlayerData.chatActive())
            e.setNewScreen(new ZalronoChatScreen(Minecraft.getInstance().options.keyCommand.isDown() ? "/" : ""));
    }

    /**
     * Lines are stored whether or not the mod's chat is active, so the GLOBAL channel already
     * holds them when it turns on.
     */
    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent e) {
        // Action-bar messages are not chat lines.
        if (e instanceof ClientChatReceivedEvent.System s && s.isOverlay()) return;
        // The event is not cancelled, so the vanilla chat keeps the line too.
        ChatModel.onGlobal(e.getMessage());
    }
}
