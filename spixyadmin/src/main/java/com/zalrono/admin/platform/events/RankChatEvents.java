/*
 * At normal priority, after ChatGuard's highest-priority pass, this decorates non-cancelled chat
 * from players who have a rank. It prepends "[prefix] " in the rank's color, and colors the
 * message body with the rank's chat color when the perks module is on and that color is
 * non-negative. With neither decoration applicable, the message is left as sent.
 */
package com.zalrono.admin.platform.events;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.PlayerStore;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Ранговое оформление чата: "[PREFIX] " перед сообщением и цвет текста.
 * Ранг берётся на момент чата — каждое сообщение несёт актуальный ранг.
 */
@EventBusSubscriber(modid = "spixyadmin")
public final class RankChatEvents {
    private RankChatEvents() {}

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onChat(ServerChatEvent e) {
        // Cancelled messages are skipped, so muted or globally blocked chat is never restyled.
        if (e.isCanceled()) return;
        if (!LicenseGate.isLicensed()) return;
        if (!AdminServerState.config().moduleRanks()) return;
        ServerPlayer p = e.getPlayer();
        PlayerStore.Rank r = RankService.rankOf(p.server, p.getUUID());
        if (r == null) return;
        // цвет сообщения — только при включённом модуле привилегий
        boolean tagged = !r.prefix.isEmpty();
        boolean colored = AdminServerState.config().modulePerks() && r.chatColor >= 0;
        // For example, a rank with an empty prefix and chatColor -1 leaves the message untouched.
        if (!tagged && !colored) return;
        Component body = e.getMessage();
        if (colored) {
            final int rgb = r.chatColor;
            // Копируем тело, а не мутируем исходный Component.
            body = Component.empty().append(body)
                    .withStyle(s -> s.withColor(TextColor.fromRgb(rgb)));
        }
        if (tagged) {
            // The prefix uses the rank color r.color, not chatColor, and is added even when the
            // perks module is off. It sits beside the colored body rather than inside it, so it
            // keeps its own color.
            MutableComponent prefix = Component.literal("[" + r.prefix + "] ")
                    .withStyle(s -> s.withColor(TextColor.fromRgb(r.color)));
            body = Component.empty().append(prefix).append(body);
        }
        e.setMessage(body);
    }
}
