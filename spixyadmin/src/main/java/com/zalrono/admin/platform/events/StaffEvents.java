/*
 * Handles player login, player logout and every server tick. Login always reconciles mode and
 * always sends panel caps and update info. When licensed, login also kicks banned players, syncs a
 * staff entry's stored name with the profile name, writes the join record and informs the other
 * services. Logout drops the player from rank broadcasts and per-player caches, then stamps a
 * leave record. Ticks always run mode reconciliation and performance work. The remaining service
 * ticks, rank expiry, announcements and a periodic ban sweep run only while LicenseGate reports
 * valid.
 */
package com.zalrono.admin.platform.events;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.announce.AnnounceService;
import com.zalrono.admin.platform.kit.KitService;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.panel.CleanupService;
import com.zalrono.admin.platform.panel.MonitorService;
import com.zalrono.admin.platform.panel.NotifyService;
import com.zalrono.admin.platform.panel.OptimizationService;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.panel.PerformanceService;
import com.zalrono.admin.platform.panel.PlayerOps;
import com.zalrono.admin.platform.panel.ServerOps;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.stats.StatsService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.support.SupportService;
import com.zalrono.admin.platform.update.UpdateService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "spixyadmin")
public final class StaffEvents {

    private StaffEvents() {}

    /** Login: mode reconcile, ban check, staff name reconcile, join record, panel caps. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Other entity types are ignored, because everything below needs a ServerPlayer's
        // connection and server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This runs before the license check, so it also happens on unlicensed servers.
        PlayerOps.reconcileMode(player);
        if (LicenseGate.isValid()) {
            MinecraftServer server = player.server;
            AdminStore store = AdminStore.get(server);
            AdminStore.Punishment ban = store.banOf(player.getUUID());
            if (ban != null) {
                // A banned player is disconnected with the ban reason and expiry. The return skips
                // the join record, PlayerOps, stats and rank broadcasts, and also skips the caps
                // and update packets at the end.
                player.connection.disconnect(PanelService.punishNotice(
                        "spixyadmin.msg.banned", ban.reason(), ban.until(), System.currentTimeMillis()));
                return;
            }
            AdminStore.StaffEntry staff = store.staffOf(player.getUUID());
            String display = player.getGameProfile().getName();
            // The StaffEntry is rebuilt with only the name replaced; id, caps and grant details
            // are kept. When the name already matches, nothing is written.
            if (staff != null && !staff.name().equals(display)) {  // reconcile naming
                store.putStaff(new AdminStore.StaffEntry(staff.id(), display, staff.caps(),
                        staff.grantedBy(), staff.grantedByName(), staff.grantedAt()));
            }
            recordJoin(player, store);
            PlayerOps.onLogin(player);
            StatsService.onLogin(player);
            RankService.broadcastUpsert(player.server, player);
            KitService.availableFor(player);  // who can claim which kit (accessMode)
        }
        // These two calls sit outside the license branch, so every player who is not kicked
        // receives them.
        PanelService.sendCaps(player);
        UpdateService.onLogin(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RankService.broadcastRemove(player.server, player.getUUID());
        ClientProto.forget(player.getUUID());
        SupportService.forget(player.getUUID());
        // Recording is wrapped so that a failing store or player lookup cannot break logout. The
        // rank, protocol and support cleanups above have already run by this point.
        try { recordLeave(player, AdminStore.get(player.server)); } catch (Throwable ignored) {}
    }

    /** Server tick: mode reconcile, service ticks, rank expiry, announcements, ban enforcement. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // The tick count drives the modulo schedules below: 20 for reconcile (once a second at 20
        // TPS), 40 for announcements, 100 for the ban sweep and 1200 for rank expiry.
        int t = server.getTickCount();
        // Runs even without a valid license.
        if (t % 20 == 0) PlayerOps.reconcileAll(server);
        PerformanceService.tick(server);
        OptimizationService.tick(server);
        // Without a valid license only a running cleanup is cancelled.
        if (!LicenseGate.isValid()) {
            if (CleanupService.running()) CleanupService.cancel(server, "License");
            // Returning here also skips the ban sweep, so bans are only enforced on tick while
            // licensed.
            return;
        }
        PlayerOps.tick(server);
        ServerOps.tick(server);
        MonitorService.tick(server);
        if (t % 1200 == 0) RankService.sweepExpired(server);          // prune expired timed ranks (~60s)
        if (t % 40 == 0) AnnounceService.tick(server);                // (~2s)
        // Every 100 ticks, kick banned players who are online; collect them first.
        if (t % 100 != 0) return;
        AdminStore store = AdminStore.get(server);
        // Disconnects happen in a second pass instead of inside the loop over getPlayers(), and
        // the list is only allocated when a banned player is actually found.
        List<ServerPlayer> bannedOnline = null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (store.banOf(p.getUUID()) != null) {
                if (bannedOnline == null) bannedOnline = new ArrayList<>();
                bannedOnline.add(p);
            }
        }
        if (bannedOnline == null) return;
        // A single timestamp is shared by every notice in this sweep.
        long now = System.currentTimeMillis();
        for (ServerPlayer p : bannedOnline) {
            // If the ban was lifted between the two passes, the player stays connected.
            AdminStore.Punishment ban = store.banOf(p.getUUID());   // re-read
            if (ban != null) {
                p.connection.disconnect(PanelService.punishNotice(
                        "spixyadmin.msg.banned", ban.reason(), ban.until(), now));
            }
        }
    }

    /** First vs returning join: a first_join notification for new players.
     *  Also captures last-seen IP + last-known position. */
    private static void recordJoin(ServerPlayer player, AdminStore store) {
        // A new player gets firstJoin and both later timestamps set to now, with playtime 0. A
        // returning player keeps firstJoin and the stored playMs, while the last-join stamp is
        // refreshed to now.
        long now = System.currentTimeMillis();
        AdminStore.PlayerRecord prev = store.player(player.getUUID());
        boolean first = prev == null;
        long firstJoin = first ? now : prev.firstJoin();
        long playMs = first ? 0 : prev.playMs();
        String ip = addressOf(player);
        // Coordinates are cast with (int), which truncates toward zero: x = -3.7 is stored as -3,
        // not -4.
        store.putPlayer(new AdminStore.PlayerRecord(player.getUUID(), player.getGameProfile().getName(),
                firstJoin, now, now, playMs, ip,
                player.level().dimension().location().toString(),
                (int) player.getX(), (int) player.getY(), (int) player.getZ()));
        // The notification fires only when no record existed, so each UUID triggers it once for as
        // long as its record is kept.
        if (first) NotifyService.push(player.server, "first_join", player.getGameProfile().getName(), "");
    }

    /** Stamps the position the player had at logout. */
    private static void recordLeave(ServerPlayer player, AdminStore store) {
        long now = System.currentTimeMillis();
        AdminStore.PlayerRecord prev = store.player(player.getUUID());
        // A record can be missing here because login only writes one while licensed. In that case
        // the join times fall back to now and the IP is read fresh; otherwise the stored IP is
        // kept.
        long firstJoin = prev == null ? now : prev.firstJoin();
        long lastJoin  = prev == null ? now : prev.lastJoin();
        // Playtime is taken from PanelService and replaces the stored value rather than being
        // added to it.
        long playMs    = PanelService.playMs(player);
        String ip      = prev == null ? addressOf(player) : prev.ip();
        store.putPlayer(new AdminStore.PlayerRecord(player.getUUID(), player.getGameProfile().getName(),
                firstJoin, lastJoin, now, playMs, ip,
                player.level().dimension().location().toString(),
                (int) player.getX(), (int) player.getY(), (int) player.getZ()));
    }

    /** The player's remote socket as "ip" (port stripped, max 48 chars) — best-effort,
     *  "" if the connection is unavailable. */
    private static String addressOf(ServerPlayer player) {
        try {
            // String.valueOf turns a null address into "null" instead of throwing.
            String ip = String.valueOf(player.connection.getConnection().getRemoteAddress());
            if (ip.startsWith("/")) ip = ip.substring(1);
            int colon = ip.lastIndexOf(':');
            if (colon > 0) ip = ip.substring(0, colon);
            return (ip.length() > 48) ? ip.substring(0, 48) : ip;
        } catch (Throwable ignored) { return ""; }
    }
}
