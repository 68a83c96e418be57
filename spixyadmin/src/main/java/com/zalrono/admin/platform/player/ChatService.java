/*
 * Routes a player's chat message either to nearby players in the same dimension or to the members
 * of one group. Before routing, handleSend runs checks in a fixed order: license, mute, modules,
 * rate limit, then text cleaning and length. Every check that fails ends the call early. Once all
 * checks pass, it builds one S2CChatMsg and passes it to deliver for each recipient, together with
 * a formatted fallback line. LAST_MSG is the only state kept between calls; it holds each sender's
 * last accepted send time, and onLogout removes the entry.
 */
package com.zalrono.admin.platform.player;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SChatSend;
import com.zalrono.admin.platform.net.packet.S2CChatMsg;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;

/**
 * Маршрутизация v3-чата: локальный (только в том же измерении в пределах радиуса) и групповой
 * (только участники группы). Доставка — через {@link com.zalrono.admin.platform.net.Net} к v3,
 * а ванильному клиенту — обычный системный чат с соответствующим оформлением.
 * Серверный префикс ранга вшит в текст этого системного сообщения.
 */
public final class ChatService {
    private ChatService() {}

    /**
     * Minimum gap between two accepted messages from one player; a send 300 ms after an accepted
     * one is refused with "slow_down".
     */
    private static final long MIN_INTERVAL_MS = 500;
    /**
     * Upper bound on message length, counted in chars after clean has stripped control and section
     * characters.
     */
    private static final int MAX_LEN = 256;
    /**
     * Maps a sender UUID to the time in ms of the last message that got past the length check;
     * messages refused earlier never update it.
     */
    private static final Map<UUID, Long> LAST_MSG = new HashMap<>();

    /**
     * Each failure path returns without delivering anything, and a text that is empty after
     * cleaning returns with no reply at all.
     */
    public static void handleSend(ServerPlayer sender, C2SChatSend.Channel channel,
                                  UUID targetId, String raw) {
        if (!LicenseGate.isValid()) {
            Net.send(sender, new S2CLicense(false));
            Net.send(sender, new S2CResult(false, "disabled"));
            return;
        }
        // Muted players are stopped before the module and rate checks, so the mute notice appears
        // even when chat is switched off; the true flag puts it on the action bar.
        AdminStore.Punishment mute = AdminStore.get(sender.server).muteOf(sender.getUUID());
        if (mute != null) {
            // An until of -1 marks a permanent mute; otherwise the remaining time is until minus
            // now, e.g. until 1,060,000 and now 1,000,000 gives 60,000 ms for
            // PanelService.duration.
            if (mute.until() == -1L) {
                sender.displayClientMessage(Component.translatable("spixyadmin.msg.muted_perm"), true);
            } else {
                sender.displayClientMessage(Component.translatable("spixyadmin.msg.muted",
                        PanelService.duration(mute.until() - System.currentTimeMillis())), true);
            }
            return;
        }
        AdminConfig cfg = AdminServerState.config();
        // Chat needs both the player panel module and the chat module enabled.
        if (!cfg.modulePlayerPanel() || !cfg.moduleChat()) {
            Net.send(sender, new S2CResult(false, "module_off"));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_MSG.get(sender.getUUID());
        // The wait is measured from the last accepted message, so sends refused here do not extend
        // it.
        if (last != null && now - last < MIN_INTERVAL_MS) {
            Net.send(sender, new S2CResult(false, "slow_down"));
            return;
        }
        String text = clean(raw);
        if (text.isEmpty()) return;
        if (text.length() > MAX_LEN) {
            Net.send(sender, new S2CResult(false, "msg_too_long"));
            return;
        }
        // The timestamp is stored before the channel checks, so a group message later refused as
        // "group_not_found" still starts a new interval.
        LAST_MSG.put(sender.getUUID(), now);
        String senderName = sender.getGameProfile().getName();

        switch (channel) {
            case GROUP -> {
                if (!cfg.moduleGroups()) {
                    Net.send(sender, new S2CResult(false, "module_off"));
                    return;
                }
                PlayerStore store = PlayerStore.get(sender.server);
                // A null targetId, an unknown group id and a group the sender is not in all end as
                // "group_not_found".
                PlayerStore.Group g = targetId == null ? null : store.group(targetId);
                if (g == null || !g.members.contains(sender.getUUID())) {
                    Net.send(sender, new S2CResult(false, "group_not_found"));
                    return;
                }
                S2CChatMsg msg = new S2CChatMsg(S2CChatMsg.Channel.GROUP, g.id, sender.getUUID(),
                        senderName, text, now);
                // Every member currently on the player list, the sender included, receives the
                // message; members who are offline are skipped.
                for (UUID mid : g.members) {
                    ServerPlayer m = sender.server.getPlayerList().getPlayer(mid);
                    if (m != null) deliver(m, msg, groupFallback(sender, g.name, text));
                }
            }
            case LOCAL -> {
                int r = cfg.localChatRadius();
                // Comparing squared distances avoids a square root, and casting before multiplying
                // keeps a large radius from int overflow; with radius 32, r2 is 1024, so a player
                // 30 blocks away (900) is reached and one 33 blocks away (1089) is not.
                double r2 = (double) r * r;
                S2CChatMsg msg = new S2CChatMsg(S2CChatMsg.Channel.LOCAL, null, sender.getUUID(),
                        senderName, text, now);
                for (ServerPlayer p : sender.server.getPlayerList().getPlayers()) {
                    if (p.level().dimension() != sender.level().dimension()) continue;
                    // The sender is exempt from the distance test and so always gets their own
                    // local message.
                    if (p != sender && p.distanceToSqr(sender) > r2) continue;
                    deliver(p, msg, localFallback(sender, text));
                }
            }
        }
    }

    /** v3 получает протокольный пакет, ваниль — системный чат с оформлением. */
    private static void deliver(ServerPlayer to, S2CChatMsg msg, Component fallback) {
        // Each recipient is checked separately, so one message can go out as a packet to some
        // players and as system chat to others.
        if (ClientProto.supportsV3(to)) {
            Net.send(to, msg);
        } else {
            to.sendSystemMessage(fallback);
        }
    }

    private static Component localFallback(ServerPlayer sender, String text) {
        return frame(sender, "Локально", null, sender.getGameProfile().getName(), text);
    }

    private static Component groupFallback(ServerPlayer sender, String groupName, String text) {
        return frame(sender, "Группа", groupName, sender.getGameProfile().getName(), text);
    }

    /** [Метка: деталь] [префикс ранга] Имя: текст — серверный ранг вшит. */
    private static MutableComponent frame(ServerPlayer sender, String label, String detail,
                                          String name, String text) {
        // Produces lines such as "[Группа: build] [A] Name: hi"; the rank is looked up on every
        // call, so the prefix reflects the sender's current rank.
        MutableComponent line = Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(label).withStyle(ChatFormatting.GRAY));
        if (detail != null) {
            line.append(Component.literal(": " + detail).withStyle(ChatFormatting.GRAY));
        }
        line.append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
        PlayerStore.Rank rank = RankService.rankOf(sender.server, sender.getUUID());
        // No prefix segment is added when the sender has no rank or its prefix is empty; the color
        // is applied as an RGB int.
        if (rank != null && !rank.prefix.isEmpty()) {
            line.append(Component.literal("[" + rank.prefix + "] ")
                    .withStyle(st -> st.withColor(TextColor.fromRgb(rank.color))));
        }
        line.append(Component.literal(name).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal(text).withStyle(ChatFormatting.GRAY));
        return line;
    }

    /** Обрезает края, убирает управляющие символы, DEL и §-коды. */
    private static String clean(String raw) {
        // A null input becomes the empty string, which handleSend treats as nothing to send.
        if (raw == null) return "";
        // Trimming happens before filtering, so " hi" followed by a bell character (code 7) and a
        // space becomes "hi" only after both steps.
        String t = raw.trim();
        StringBuilder out = new StringBuilder(t.length());
        for (char ch : t.toCharArray()) {
            // Drops codes below 32, DEL (127) and the section sign used for legacy formatting
            // codes, so the text cannot carry its own color codes into the fallback line.
            if (ch < 32 || ch == '\u00A7' || ch == 127) continue;
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Drops the player's rate-limit entry, so their next message after logging back in is not held
     * back.
     */
    public static void onLogout(UUID playerId) {
        LAST_MSG.remove(playerId);
    }
}
