/*
 * Runs at highest priority and cancels chat from muted players and, while global chat is off, from
 * players without the chat-toggle capability. The reason is shown in the action bar.
 * RankChatEvents returns early on cancelled events, so blocked messages are never decorated.
 */
package com.zalrono.admin.platform.events;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.store.AdminStore;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "spixyadmin")
public final class ChatGuard {
    private ChatGuard() {}

    /** Глушим чат: замьюченным — всегда; при выключенном общем чате — тем, у кого нет права CHAT_TOGGLE. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChat(ServerChatEvent e) {
        if (!LicenseGate.isLicensed()) return;
        ServerPlayer p = e.getPlayer();
        AdminStore store = AdminStore.get(p.server);
        AdminStore.Punishment mute = store.muteOf(p.getUUID());
        if (mute != null) {
            e.setCanceled(true);
            // An until of -1 marks a permanent mute. Otherwise the remaining time is taken from
            // the wall clock; for example, until = now + 90000 passes 90000 ms to
            // PanelService.duration.
            if (mute.until() == -1L) {
                p.displayClientMessage(Component.translatable("spixyadmin.msg.muted_perm"), true);
            } else {
                long remainingMs = mute.until() - System.currentTimeMillis();
                p.displayClientMessage(Component.translatable("spixyadmin.msg.muted", PanelService.duration(remainingMs)), true);
            }
            return;
        }
        // The mute branch returns first, so a muted player stays silent even if they hold
        // CHAT_TOGGLE.
        if (!store.globalChat() && !PanelService.hasCap(p, Cap.CHAT_TOGGLE)) {
            e.setCanceled(true);
            p.displayClientMessage(Component.translatable("spixyadmin.msg.chat_off"), true);
        }
    }
}
