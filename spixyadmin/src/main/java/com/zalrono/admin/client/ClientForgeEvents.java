/*
 * Handles two client-side game events and reads static state that server packets fill in. Each
 * tick it may open the adventure guide once, then turns presses of the panel key into one of three
 * outcomes: the admin screen, the player screen, or a notice to the server. On logout it clears
 * every client data cache listed below. The panel key only opens a screen once ClientAdminData or
 * ClientPlayerData hold data from the server.
 */
package com.zalrono.admin.client;

import com.zalrono.admin.client.adventure.AdventureScreen;
import com.zalrono.admin.client.adventure.ClientAdventure;
import com.zalrono.admin.client.adventure.QuestHud;
import com.zalrono.admin.client.chat.ChatModel;
import com.zalrono.admin.client.report.ClientReportData;
import com.zalrono.admin.client.screen.AdminScreen;
import com.zalrono.admin.client.screen.PlayerScreen;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SOpen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The state is read once into a local, so all the checks below test the same object.
        AdventureState st = ClientAdventure.state;

        // quest offer: shown once per session when the lesson offers a step and the player is idle and unhurt
        if (mc.player != null && mc.player.tickCount > 100 && mc.screen == null && mc.player.isAlive()
                && mc.player.hurtTime == 0 && st != null && st.pro() && st.lesson() != null
                && st.lesson().step() != null && st.lesson().offer() && !ClientAdventure.offered) {
            // The flag is set before the screen opens, so the guide appears only once while
            // offered stays true. The tickCount > 100 check waits 100 ticks (five seconds at 20
            // ticks per second) after the player entity is created.
            ClientAdventure.offered = true;
            mc.setScreen(new AdventureScreen(null, AdventureScreen.Page.GUIDE));
        }

        // Each consumeClick call takes one queued press, so the loop handles every press since the
        // last tick. Presses made while a screen is open, or with no player, are dropped.
        while (KeyBindings.OPEN_PANEL.consumeClick()) {
            if (mc.player == null || mc.screen != null) continue;
            // only when the server has our network channel
            if (!Net.CHANNEL.isRemotePresent(mc.player.connection.getConnection())) {
                mc.player.displayClientMessage(
                        Component.translatable("spixyadmin.msg.not_on_server"), true);
                continue;
            }
            // unlicensed server: never open, just notify the server
            if (!ClientAdminData.serverLicensed()) {
                Net.toServer(new C2SOpen());
                mc.player.displayClientMessage(
                        Component.translatable("spixyadmin.msg.unlicensed"), true);
                continue;
            }
            // Admin access is checked first, so a player who has both gets the AdminScreen. With
            // neither, C2SOpen is still sent and the no_features message is shown.
            if (ClientAdminData.canOpen()) {
                mc.setScreen(new AdminScreen());
            } else if (ClientPlayerData.available()) {
                mc.setScreen(new PlayerScreen());
            } else {
                Net.toServer(new C2SOpen());
                mc.player.displayClientMessage(
                        Component.translatable("spixyadmin.msg.no_features"), true);
            }
        }
    }

    @SubscribeEvent
    public static void onDisconnect(ClientPlayerNetworkEvent.LoggingOut e) {
        // Each reset clears one per-session cache, so the next connection starts without the
        // previous server's data. A cache added later needs its own reset line here.
        ClientAdminData.reset();
        ClientPlayerData.reset();
        ClientReportData.reset();
        ClientRankData.reset();
        ClientAdventure.reset();
        QuestHud.reset();
        ClientKitData.reset();
        ChatModel.reset();
    }
}
