/*
 * Runs server-wide announcements. announceAction handles admin packets that send one at once or
 * add, delete or toggle stored schedules. send broadcasts a message to every online player as
 * chat, title, action bar or boss bar. tick fires due schedules and expires boss bars, which live
 * in the shared BOSSBARS list that send fills and tick or clearAll empties. Admin actions pass the
 * license, the announcements module setting and the ANNOUNCE_MANAGE capability, in that order,
 * before anything runs; each action is logged, and schedule changes are followed by a fresh state
 * packet.
 */
package com.zalrono.admin.platform.announce;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SAnnounce;
import com.zalrono.admin.platform.net.packet.S2CAnnounceState;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;

public final class AnnounceService {
    private AnnounceService() {}

    /**
     * Pairs a shown boss bar with the wall-clock millisecond time after which tick hides it.
     */
    private record ActiveBar(ServerBossEvent bar, long endAt) {}
    /**
     * Copy-on-write lets tick remove expired entries while looping over the same list, because the
     * loop reads a snapshot.
     */
    private static final List<ActiveBar> BOSSBARS = new CopyOnWriteArrayList<>();

    public static void announceAction(ServerPlayer admin, C2SAnnounce packet) {
        if (!license(admin)) return;
        if (!AdminServerState.config().moduleAnnouncements()) { result(admin, false, "module_off"); return; }
        if (!PanelService.gate(admin, Cap.ANNOUNCE_MANAGE)) return;
        MinecraftServer server = admin.server; PlayerStore store = PlayerStore.get(server);
        String name = admin.getGameProfile().getName();
        switch (packet.op()) {
            case SEND_NOW -> {
                // A null text counts as empty, and whitespace-only text is rejected the same way.
                String text = packet.text() == null ? "" : packet.text().trim();
                if (text.isEmpty()) { result(admin, false, "announce_empty"); return; }
                // Unlike ADD_SCHEDULE, text and subtitle go out unclamped here; send itself masks
                // the colour and bounds the boss bar time.
                send(server, packet.type(), text, packet.subtitle(), packet.color(), packet.sound(), packet.bossbarSec());
                AdminStore.get(server).log(name, "announce_send", typeName(packet.type()), text);
                result(admin, true, "sent");
            }
            case DEL_SCHEDULE -> {
                // An unknown id is reported as not_found instead of being passed to
                // removeAnnouncement.
                if (store.announcement(packet.scheduleId()) == null) { result(admin, false, "not_found"); return; }
                store.removeAnnouncement(packet.scheduleId());
                AdminStore.get(server).log(name, "announce_del", String.valueOf(packet.scheduleId()), "");
                result(admin, true, "done");
                sendState(admin);
            }
            case ADD_SCHEDULE -> {
                String text = packet.text() == null ? "" : packet.text().trim();
                if (text.isEmpty()) { result(admin, false, "announce_empty"); return; }
                if (store.announcements().size() >= PlayerStore.MAX_ANNOUNCEMENTS) { result(admin, false, "announce_limit"); return; }
                PlayerStore.Announcement entry = new PlayerStore.Announcement(store.nextAnnounceId());
                // Type is clamped to 0..3, and 0 is shown as chat by send's default branch.
                entry.type = (byte) Math.max(0, Math.min(3, packet.type()));
                entry.text = clampStr(text, 256);
                entry.subtitle = clampStr(packet.subtitle(), 128);
                entry.color = packet.color() & 0xffffff;
                entry.sound = packet.sound();
                // Zero means the default, and then the value is clamped: 0 gives 10 s, 900 gives
                // 600 and -5 gives 1. The interval below works the same way, with 30 minutes and
                // 1..1440.
                entry.bossbarSec = Math.max(1, Math.min(600, packet.bossbarSec() == 0 ? 10 : packet.bossbarSec()));
                entry.intervalMin = Math.max(1, Math.min(1440, packet.intervalMin() == 0 ? 30 : packet.intervalMin()));
                entry.enabled = true;
                // Starting lastFiredAt at now makes the first scheduled broadcast wait a full
                // interval instead of firing on the next tick.
                entry.lastFiredAt = System.currentTimeMillis();
                store.addAnnouncement(entry);
                AdminStore.get(server).log(name, "announce_add", typeName(entry.type), entry.text);
                result(admin, true, "saved");
                sendState(admin);
            }
            case TOGGLE_SCHEDULE -> {
                PlayerStore.Announcement entry = store.announcement(packet.scheduleId());
                if (entry == null) { result(admin, false, "not_found"); return; }
                entry.enabled = !entry.enabled;
                // The entry is changed in place, so the store is touched to record the change.
                store.touch();
                AdminStore.get(server).log(name, "announce_toggle", String.valueOf(packet.scheduleId()), entry.enabled ? "on" : "off");
                result(admin, true, "saved");
                sendState(admin);
            }
        }
    }

    /**
     * Builds each packet or component once and reuses it for every online player. Type 1 is a
     * title, 2 an action bar, 3 a timed boss bar and any other value chat. A null server is
     * ignored.
     */
    public static void send(MinecraftServer server, byte type, String text, String subtitle, int color, boolean withSound, int bossbarSec) {
        if (server == null) return;
        // Masking keeps only the 24 RGB bits, so 0xFF123456 becomes 0x123456.
        String message = text == null ? "" : text; int rgb = color & 0xffffff;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        switch (type) {
            case 1 -> {
                MutableComponent title = Component.literal(message).withStyle(style -> style.withColor(TextColor.fromRgb(rgb)).withBold(true));
                MutableComponent subtitleComponent = subtitle != null && !subtitle.isEmpty()
                        ? Component.literal(subtitle).withStyle(style -> style.withColor(TextColor.fromRgb(rgb))) : null;
                // Fade-in, stay and fade-out times in ticks, sent to each player ahead of the
                // title text.
                ClientboundSetTitlesAnimationPacket timing = new ClientboundSetTitlesAnimationPacket(8, 60, 16);
                ClientboundSetTitleTextPacket titleText = new ClientboundSetTitleTextPacket(title);
                ClientboundSetSubtitleTextPacket subtitleOut = subtitleComponent == null ? null : new ClientboundSetSubtitleTextPacket(subtitleComponent);
                for (ServerPlayer player : players) {
                    player.connection.send(timing);
                    player.connection.send(titleText);
                    if (subtitleOut != null) player.connection.send(subtitleOut);
                }
            }
            case 2 -> {
                MutableComponent actionbar = Component.literal(message).withStyle(style -> style.withColor(TextColor.fromRgb(rgb)));
                ClientboundSetActionBarTextPacket packet = new ClientboundSetActionBarTextPacket(actionbar);
                for (ServerPlayer player : players) player.connection.send(packet);
            }
            case 3 -> {
                // Uses the same defaulting as scheduling: 0 becomes 10 s, so the bar lasts 10000
                // ms, and other values are clamped to 1..600 s.
                long durationMs = Math.max(1, Math.min(600, bossbarSec == 0 ? 10 : bossbarSec)) * 1000L;
                ServerBossEvent bar = new ServerBossEvent(Component.literal(message), nearestBossColor(rgb), BossEvent.BossBarOverlay.PROGRESS);
                bar.setProgress(1f);
                // Only players online at this moment are added, so later joiners do not get this
                // bar.
                for (ServerPlayer player : players) bar.addPlayer(player);
                bar.setVisible(true);
                BOSSBARS.add(new ActiveBar(bar, System.currentTimeMillis() + durationMs));
            }
            default -> {
                // A » prefix styled bold in the colour, with the message appended in the same
                // colour.
                MutableComponent chat = Component.literal("\u00bb ")
                        .withStyle(style -> style.withColor(TextColor.fromRgb(rgb)).withBold(true))
                        .append(Component.literal(message).withStyle(style -> style.withColor(TextColor.fromRgb(rgb))));
                for (ServerPlayer player : players) player.sendSystemMessage(chat);
            }
        }
        // The optional click sound plays to all players whatever the type.
        if (withSound) for (ServerPlayer player : players)
            player.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.MASTER, 0.8f, 1.2f);
    }

    /**
     * Scheduled announcements fire only while licensed and with the module on, but boss bar expiry
     * runs either way, so bars already shown still get hidden.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = System.currentTimeMillis();
        if (LicenseGate.isLicensed() && AdminServerState.config().moduleAnnouncements()) {
            PlayerStore store = PlayerStore.get(server); boolean dirty = false;
            for (PlayerStore.Announcement entry : store.announcements()) {
                // Interval minutes become milliseconds, so a 30-minute interval needs 1,800,000 ms
                // since lastFiredAt.
                if (!entry.enabled || now - entry.lastFiredAt < entry.intervalMin * 60000L) continue;
                send(server, entry.type, entry.text, entry.subtitle, entry.color, entry.sound, entry.bossbarSec);
                // The next firing is counted from this tick's time, not from the previous due
                // time.
                entry.lastFiredAt = now; dirty = true;
            }
            // The store is touched at most once per tick, and only if something fired.
            if (dirty) store.touch();
        }
        // Removing entries inside the loop works because the loop reads a snapshot of the list.
        if (!BOSSBARS.isEmpty()) for (ActiveBar active : BOSSBARS)
            if (now >= active.endAt()) { hide(active.bar()); BOSSBARS.remove(active); }
    }

    /**
     * Hides every tracked bar whatever its end time, then forgets them all.
     */
    public static void clearAll() {
        for (ActiveBar active : BOSSBARS) hide(active.bar());
        BOSSBARS.clear();
    }

    /**
     * Sends the admin every stored schedule, disabled ones included, with its lastFiredAt, through
     * Net.sendV5.
     */
    public static void sendState(ServerPlayer admin) {
        List<S2CAnnounceState.ScheduleDto> list = new ArrayList<>();
        for (PlayerStore.Announcement entry : PlayerStore.get(admin.server).announcements())
            list.add(new S2CAnnounceState.ScheduleDto(entry.id, entry.type, entry.text, entry.subtitle,
                    entry.color, entry.sound, entry.bossbarSec, entry.intervalMin, entry.enabled, entry.lastFiredAt));
        Net.sendV5(admin, new S2CAnnounceState(list));
    }

    /**
     * Any Throwable is swallowed, so one failing bar cannot stop tick or clearAll from handling
     * the rest.
     */
    private static void hide(ServerBossEvent bar) { try { bar.removeAllPlayers(); bar.setVisible(false); } catch (Throwable ignored) {} }

    /**
     * Picks the boss bar colour whose reference RGB point has the smallest squared distance, and
     * on a tie the earlier one wins. Example: 0xFF0000 is 2048 from RED's point and 43110 from
     * PINK's, so it maps to RED.
     */
    private static BossEvent.BossBarColor nearestBossColor(int rgb) {
        int red = (rgb >> 16) & 0xff, green = (rgb >> 8) & 0xff, blue = rgb & 0xff;
        BossEvent.BossBarColor[] colors = { BossEvent.BossBarColor.PINK, BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarColor.RED, BossEvent.BossBarColor.GREEN, BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarColor.WHITE };
        int[][] points = { {248,119,170},{60,68,255},{255,32,32},{48,208,48},{255,232,56},{160,48,240},{240,240,240} };
        BossEvent.BossBarColor best = BossEvent.BossBarColor.WHITE; long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < colors.length; i++) {
            long dr = red-points[i][0], dg = green-points[i][1], db = blue-points[i][2], distance = dr*dr+dg*dg+db*db;
            if (distance < bestDistance) { bestDistance = distance; best = colors[i]; }
        }
        return best;
    }

    /**
     * Gives the label used in the admin log, and any type other than 1 to 3 logs as chat.
     */
    private static String typeName(byte type) {
        return switch (type) { case 1 -> "title"; case 2 -> "actionbar"; case 3 -> "bossbar"; default -> "chat"; };
    }

    /**
     * Null becomes empty, and max applies to the trimmed text, so 300 characters after trimming
     * are cut to the first 256.
     */
    private static String clampStr(String value, int max) {
        if (value == null) return ""; String trimmed = value.trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }

    /**
     * When unlicensed, tells the client the license is off and reports disabled before refusing.
     */
    private static boolean license(ServerPlayer admin) {
        if (LicenseGate.isLicensed()) return true;
        Net.send(admin, new S2CLicense(false)); Net.send(admin, new S2CResult(false, "disabled"));
        return false;
    }

    private static void result(ServerPlayer admin, boolean ok, String key) {
        Net.send(admin, new S2CResult(ok, key));
    }
}
