/*
 * Runs the server side of an admin panel: it works out which capabilities a player holds, checks
 * each panel request against a license check plus those capabilities, and answers with state
 * packets. Most request handlers first pass gate or gateOp, then change AdminStore or a claims or
 * clans bridge, write a log entry, and send a result followed by fresh state so the client view
 * stays current. All persistent state lives in the per-server AdminStore and the bridges, and the
 * class holds no fields. Access comes in tiers: owner access covers every cap, op or support
 * status grants the ADMIN set, and other players get only the caps in their stored staff entry.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.core.perm.Caps;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SClaimsAdmin;
import com.zalrono.admin.platform.net.packet.C2SClanMutation;
import com.zalrono.admin.platform.net.packet.C2SClansAdmin;
import com.zalrono.admin.platform.net.packet.C2SPunish;
import com.zalrono.admin.platform.net.packet.C2SRefresh;
import com.zalrono.admin.platform.net.packet.C2SStaff;
import com.zalrono.admin.platform.net.packet.C2SWorld;
import com.zalrono.admin.platform.net.packet.S2CCaps;
import com.zalrono.admin.platform.net.packet.S2CClaimsAdminState;
import com.zalrono.admin.platform.net.packet.S2CClaimsTools;
import com.zalrono.admin.platform.net.packet.S2CClanDetails;
import com.zalrono.admin.platform.net.packet.S2CClanMutationResult;
import com.zalrono.admin.platform.net.packet.S2CClanTools;
import com.zalrono.admin.platform.net.packet.S2CClansAdminState;
import com.zalrono.admin.platform.net.packet.S2CHistory;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CLog;
import com.zalrono.admin.platform.net.packet.S2CPanelState;
import com.zalrono.admin.platform.net.packet.S2CPlayers;
import com.zalrono.admin.platform.net.packet.S2CPlayersEx;
import com.zalrono.admin.platform.net.packet.S2CPunishments;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.net.packet.S2CServerConfig;
import com.zalrono.admin.platform.net.packet.S2CServerInfo;
import com.zalrono.admin.platform.net.packet.S2CStaffList;
import com.zalrono.admin.platform.owner.OwnerAccess;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.support.SupportService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder with a private constructor, so it is never instantiated and every entry point
 * is a static call.
 */
public final class PanelService {

    private PanelService() {}

    /**
     * The op threshold comes from the config's minOpLevel, so changing that setting changes who
     * counts as op here, in hasCap, in sendCaps and in target protection.
     */
    public static boolean isOp(ServerPlayer sp) {
        return sp.hasPermissions(AdminServerState.config().minOpLevel());
    }

    /**
     * The order of checks sets precedence. The owner returns true for any cap, including
     * owner-only ones. The owner-only set is then denied to everyone else before ops and support
     * players get the ADMIN set. Only then does the stored staff entry decide.
     */
    public static boolean hasCap(ServerPlayer sp, Cap cap) {
        if (OwnerAccess.isOwner(sp)) {
            return true;
        }
        if (Caps.OWNER_ONLY.contains(cap)) {
            return false;
        }
        if (isOp(sp) || SupportService.isSupport(sp)) {
            return Caps.ADMIN.contains(cap);
        }
        // A player with no staff entry gets false for every cap.
        AdminStore.StaffEntry s = AdminStore.get(sp.server).staffOf(sp.getUUID());
        return s != null && s.caps().contains(cap);
    }

    /**
     * On an unlicensed install the player gets a license packet flagged false and a failed
     * "disabled" result, and callers abort. Callers therefore send no further error of their own
     * for this case.
     */
    private static boolean license(ServerPlayer sp) {
        if (LicenseGate.isLicensed()) {
            return true;
        }
        Net.send(sp, new S2CLicense(false));
        Net.send(sp, new S2CResult(false, "disabled"));
        return false;
    }

    /**
     * Passes when the license holds and the player has at least one of the listed caps. An empty
     * list means PANEL_OPEN is required. Example: gate(ply, MUTE, KICK) passes for a staff member
     * holding only KICK. A cap failure sends "no_permission", while a license failure sends only
     * license()'s messages.
     */
    public static boolean gate(ServerPlayer sp, Cap... any) {
        if (!license(sp)) {
            return false;
        }
        if (any.length == 0) {
            if (hasCap(sp, Cap.PANEL_OPEN)) {
                return true;
            }
        } else {
            for (Cap cap : any) {
                if (hasCap(sp, cap)) {
                    return true;
                }
            }
        }
        Net.send(sp, new S2CResult(false, "no_permission"));
        return false;
    }

    /**
     * Passes only for the owner once the license holds. Op level is not consulted, so STAFF, LOG,
     * bank adjustment and the owner-only clan ops stay with the owner.
     */
    public static boolean gateOp(ServerPlayer sp) {
        if (!license(sp)) {
            return false;
        }
        if (OwnerAccess.isOwner(sp)) {
            return true;
        }
        Net.send(sp, new S2CResult(false, "no_permission"));
        return false;
    }

    /**
     * Builds the capability bitmask from the same tiers as hasCap. For plain staff, stored caps go
     * through Caps.staffOnly before masking, so only staff-grantable caps are advertised. A player
     * with no staff entry gets mask 0.
     */
    public static void sendCaps(ServerPlayer sp) {
        int mask;
        boolean owner = OwnerAccess.isOwner(sp);
        if (owner) {
            mask = Caps.mask(Caps.ALL);
        } else if (isOp(sp) || SupportService.isSupport(sp)) {
            mask = Caps.mask(Caps.ADMIN);
        } else {
            AdminStore.StaffEntry s = AdminStore.get(sp.server).staffOf(sp.getUUID());
            mask = s == null ? 0 : Caps.mask(Caps.staffOnly(s.caps()));
        }
        // FLAG_V2 is added only when at least one cap bit is set, so a player without caps keeps a
        // zero cap mask apart from the flags added below.
        if (mask != 0) {
            mask |= Caps.FLAG_V2;
        }
        // These flag bits are sent to every client regardless of its caps
        Net.send(sp, new S2CCaps(mask | Caps.FLAG_V3 | Caps.FLAG_V4 | Caps.FLAG_V5, owner));
    }


    /**
     * Sent when a client greets the server. Server info and adventure data go to everyone, and
     * notifications go only to ops or stored staff. Each protocol level is tested separately, so a
     * client reporting V5 support receives the V3, V4 and V5 blocks in that order.
     */
    public static void onHello(ServerPlayer sp) {
        Net.sendV2(sp, new S2CServerInfo(modVersion(), ClientProto.PROTOCOL));
        com.zalrono.admin.platform.adventure.AdventureService.send(sp);
        if (isOp(sp) || AdminStore.get(sp.server).isStaff(sp.getUUID())) {
            NotifyService.send(sp);
        }
        if (ClientProto.supportsV3(sp)) {
            com.zalrono.admin.platform.player.PlayerPanelService.sendState(sp);
        }
        if (ClientProto.supportsV4(sp)) {
            com.zalrono.admin.platform.rank.RankService.sendDefs(sp);
            com.zalrono.admin.platform.rank.RankService.sendFullRoster(sp);
        }
        if (ClientProto.supportsV5(sp)) {
            com.zalrono.admin.platform.rank.RankService.sendPerks(sp);
            com.zalrono.admin.platform.kit.KitService.availableFor(sp);
        }
    }

    /**
     * Reads this mod's version from the mod list. A missing container or any thrown error yields
     * an empty string, so server info always carries a non-null version.
     */
    private static String modVersion() {
        try {
            return net.neoforged.fml.ModList.get().getModContainerById("spixyadmin")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Maps each panel section to its gate and its senders. PANEL, MONITOR, SERVER and NOTIFS use
     * the default PANEL_OPEN check, STAFF and LOG are owner-only through gateOp, and the other
     * sections need one of their listed caps. The senders called here do no permission checks of
     * their own, so this switch is where those sections are guarded.
     */
    public static void refresh(ServerPlayer ply, C2SRefresh.Section section) {
        switch (section) {
            case PANEL -> {
                if (gate(ply)) {
                    snapshot(ply);
                }
            }
            case PLAYERS -> {
                // The players tab opens with any single moderation cap and then receives three
                // packets: the basic list, the extended list and the mute and ban lists.
                if (gate(ply, Cap.MUTE, Cap.KICK, Cap.BAN, Cap.FREEZE,
                        Cap.TELEPORT, Cap.INSPECT)) {
                    sendPlayers(ply);
                    sendPlayersEx(ply);
                    sendPunishments(ply);
                }
            }
            case STAFF -> {
                if (gateOp(ply)) {
                    sendStaff(ply);
                }
            }
            case LOG -> {
                if (gateOp(ply)) {
                    sendLog(ply);
                }
            }
            case CLAIMS -> {
                if (gate(ply, Cap.CLAIMS_ADMIN)) {
                    sendClaims(ply);
                }
            }
            case CLANS -> {
                if (gate(ply, Cap.CLANS_ADMIN)) {
                    sendClans(ply);
                }
            }
            case MONITOR -> {
                if (gate(ply)) {
                    sendMonitor(ply);
                }
            }
            case SERVER -> {
                if (gate(ply)) {
                    sendServerConfig(ply);
                }
            }
            case NOTIFS -> {
                if (gate(ply)) {
                    NotifyService.send(ply);
                }
            }
            case HISTORY -> {
                if (gate(ply, Cap.INSPECT, Cap.BAN)) {
                    sendHistory(ply);
                }
            }
            case REPORTS -> { if (gate(ply, Cap.REPORTS_VIEW)) com.zalrono.admin.platform.report.ReportService.sendReports(ply); }
            case RANKS -> { if (gate(ply, Cap.RANKS_MANAGE)) { com.zalrono.admin.platform.rank.RankService.sendDefs(ply); com.zalrono.admin.platform.rank.RankService.sendGrants(ply); } }
            case KITS -> { if (gate(ply, Cap.KITS_MANAGE)) com.zalrono.admin.platform.kit.KitService.sendKits(ply); }
            case ANNOUNCEMENTS -> { if (gate(ply, Cap.ANNOUNCE_MANAGE)) com.zalrono.admin.platform.announce.AnnounceService.sendState(ply); }
        }
    }

    /**
     * Forwards a monitor snapshot built from the viewer's server. It uses the V2 send path, like
     * the other newer packets.
     */
    public static void sendMonitor(ServerPlayer ply) {
        Net.sendV2(ply, MonitorService.snapshot(ply.server));
    }

    /**
     * Packs the difficulty id as a byte, the store's auto-clean settings, the next clean and
     * restart countdowns, and the rule rows converted one to one. Performance data follows as a
     * separate packet.
     */
    public static void sendServerConfig(ServerPlayer ply) {
        var server = ply.server;
        AdminStore.AutoClean ac = com.zalrono.admin.platform.store.AdminStore.get(server).autoClean();
        java.util.List<S2CServerConfig.Rule> rules = new java.util.ArrayList<>();
        for (ServerOps.RuleRow r : ServerOps.rules(server)) {
            rules.add(new S2CServerConfig.Rule(r.key(), r.type(), r.value()));
        }
        Net.sendV2(ply, new S2CServerConfig(
                (byte) server.getWorldData().getDifficulty().getId(),
                ac.enabled(), ac.intervalMin(), ac.warnSec(), ac.items(), ac.mobs(),
                ServerOps.nextCleanSec(server), ServerOps.restartInSec(), rules));
        PerformanceService.send(ply);
    }

    public static void sendPlayersAll(ServerPlayer ply) {
        sendPlayers(ply);
        sendPlayersEx(ply);
    }

    /**
     * Returns silently for clients without protocol support. The IP is filled in only when the
     * viewer is the owner, and it is otherwise an empty string. Coordinates are cast to int, which
     * truncates toward zero (x = -3.7 becomes -3). Health is rounded, and first-join is 0 when the
     * store has no record.
     */
    public static void sendPlayersEx(ServerPlayer ply) {
        if (!ClientProto.supports(ply)) {
            return;
        }
        boolean owner = OwnerAccess.isOwner(ply);
        AdminStore store = AdminStore.get(ply.server);
        java.util.List<S2CPlayersEx.Entry> out = new java.util.ArrayList<>();
        for (ServerPlayer p : ply.server.getPlayerList().getPlayers()) {
            AdminStore.PlayerRecord rec = store.player(p.getUUID());
            AdminStore.StaffMode mode = store.mode(p.getUUID());
            out.add(new S2CPlayersEx.Entry(
                    p.getUUID(), p.connection.latency(), (byte) p.gameMode.getGameModeForPlayer().getId(),
                    p.level().dimension().location().toString(),
                    (int) p.getX(), (int) p.getY(), (int) p.getZ(),
                    Math.round(p.getHealth()), playMs(p),
                    rec == null ? 0L : rec.firstJoin(),
                    owner && rec != null ? rec.ip() : "",
                    store.isFrozen(p.getUUID()),
                    mode != null && mode.vanished(), mode != null && mode.spectating()));
        }
        // One entry per online player, in the player list's order, unlike sendPlayers, which sorts
        // by name.
        Net.sendV2(ply, new S2CPlayersEx(out));
    }

    /**
     * Lists stored player records in the store's order, capped at 300 rows. The IP is included
     * only for the owner. Online status comes from a live player-list lookup, and the banned flag
     * comes from whether the store holds a ban.
     */
    public static void sendHistory(ServerPlayer ply) {
        if (!ClientProto.supports(ply)) {
            return;
        }
        boolean ip = OwnerAccess.isOwner(ply);
        AdminStore store = AdminStore.get(ply.server);
        java.util.List<S2CHistory.Row> out = new java.util.ArrayList<>();
        for (AdminStore.PlayerRecord rec : store.players()) {
            // The size check runs before each add, so the list stops at exactly 300 rows even when
            // the store holds more.
            if (out.size() >= 300) {
                break;
            }
            boolean online = ply.server.getPlayerList().getPlayer(rec.id()) != null;
            out.add(new S2CHistory.Row(rec.id(), rec.name(),
                    rec.firstJoin(), rec.lastSeen(), rec.playMs(), ip ? rec.ip() : "", rec.dim(),
                    rec.x(), rec.y(), rec.z(), online, store.banOf(rec.id()) != null));
        }
        Net.sendV2(ply, new S2CHistory(out));
    }

    /**
     * The play-time statistic counts ticks, and each tick is 50 ms at the nominal 20 ticks per
     * second. For example, 72,000 ticks give 3,600,000 ms, one hour. The 50L widens to long before
     * multiplying, so large tick counts do not overflow int. Any thrown error reports 0.
     */
    public static long playMs(ServerPlayer p) {
        try {
            int ticks = p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM
                    .get(net.minecraft.stats.Stats.PLAY_TIME));
            return ticks * 50L;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Builds the panel header from the overworld. Weather is encoded as 2 for thunder, 1 for rain
     * and 0 for clear. Day time is reduced modulo 24000 to the time of day, and uptime is the tick
     * count divided by 20.
     */
    public static void snapshot(ServerPlayer ply) {
        MinecraftServer server = ply.server;
        ServerLevel level = server.overworld();
        AdminStore store = AdminStore.get(server);
        int weather = level.isThundering() ? 2 : (level.isRaining() ? 1 : 0);
        float avgTickMs = server.getAverageTickTimeNanos() / 1_000_000f;
        // TPS is derived from the average tick time and capped at 20. A 62.5 ms tick gives 16 TPS,
        // and a 25 ms tick would give 40 but reports 20. The 0.01 ms floor keeps the division
        // defined when the average is zero.
        float tps = Math.min(20f, 1000f / Math.max(0.01f, avgTickMs));
        Net.send(ply, new S2CPanelState(
                store.globalChat(), (byte) weather,
                Math.floorMod(level.getDayTime(), 24000L),
                server.getPlayerList().getPlayerCount(), server.getMaxPlayers(),
                tps, server.getTickCount() / 20L,
                store.mutes().size(), store.bans().size(),
                claimsAvailable(), clansAvailable()));
    }

    private static boolean claimsAvailable() {
        return com.zalrono.admin.platform.bridge.ClaimsBridge.available();
    }

    private static boolean clansAvailable() {
        return com.zalrono.admin.platform.bridge.ClansBridge.available();
    }

    /**
     * The op flag is true for ops and for the owner alone. The list is sorted case-insensitively
     * by name, so "alex" and "Bob" come out in that order.
     */
    public static void sendPlayers(ServerPlayer ply) {
        AdminStore store = AdminStore.get(ply.server);
        List<S2CPlayers.Entry> out = new ArrayList<>();
        for (ServerPlayer p : ply.server.getPlayerList().getPlayers()) {
            out.add(new S2CPlayers.Entry(p.getUUID(), p.getGameProfile().getName(),
                    store.muteOf(p.getUUID()) != null,
                    store.isStaff(p.getUUID()),
                    isOp(p) || OwnerAccess.isOwner(p)));
        }
        out.sort(Comparator.comparing(S2CPlayers.Entry::name, String.CASE_INSENSITIVE_ORDER));
        Net.send(ply, new S2CPlayers(out));
    }

    /**
     * Sends the full mute and ban lists. The punishment timestamp is not copied into the entries.
     */
    public static void sendPunishments(ServerPlayer ply) {
        AdminStore store = AdminStore.get(ply.server);
        Net.send(ply, new S2CPunishments(entries(store.mutes()), entries(store.bans())));
    }

    private static List<S2CPunishments.Entry> entries(List<AdminStore.Punishment> list) {
        List<S2CPunishments.Entry> out = new ArrayList<>(list.size());
        for (AdminStore.Punishment p : list) {
            out.add(new S2CPunishments.Entry(p.id(), p.name(), p.until(), p.reason(), p.byName()));
        }
        return out;
    }

    /**
     * Caps go out as a bitmask, with grant time and granter name, for every stored staff entry.
     */
    public static void sendStaff(ServerPlayer ply) {
        List<S2CStaffList.Entry> out = new ArrayList<>();
        for (AdminStore.StaffEntry s : AdminStore.get(ply.server).staff()) {
            out.add(new S2CStaffList.Entry(s.id(), s.name(), Caps.mask(s.caps()), s.grantedAt(), s.grantedByName()));
        }
        Net.send(ply, new S2CStaffList(out));
    }

    /**
     * Clients without V7 support get log targets cut to 32 characters, so a 40-character target
     * arrives as its first 32. V7 clients get the target unchanged.
     */
    public static void sendLog(ServerPlayer ply) {
        List<S2CLog.Entry> out = new ArrayList<>();
        for (AdminStore.LogEntry e : AdminStore.get(ply.server).log()) {
            String target = e.target();
            if (!ClientProto.supportsV7(ply)) {
                target = target.length() <= 32
                        ? target
                        : target.substring(0, 32);
            }
            out.add(new S2CLog.Entry(e.at(), e.whoName(), e.action(), target, e.details()));
        }
        Net.send(ply, new S2CLog(out));
    }

    /**
     * V7 clients get the rename and resize flags before the availability check, so they receive
     * them even when the claims bridge is unavailable. The region list is capped at 500, and the
     * kind is narrowed to a byte.
     */
    private static void sendClaims(ServerPlayer ply) {
        if (ClientProto.supportsV7(ply)) {
            Net.send(ply, new S2CClaimsTools(
                    com.zalrono.admin.platform.bridge.ClaimsBridge.canRename(),
                    com.zalrono.admin.platform.bridge.ClaimsBridge.canResize()));
        }
        if (!com.zalrono.admin.platform.bridge.ClaimsBridge.available()) {
            Net.send(ply, new S2CResult(false, "unavailable"));
            return;
        }
        java.util.List<com.zalrono.admin.platform.bridge.ClaimsBridge.Reg> all =
                com.zalrono.admin.platform.bridge.ClaimsBridge.allRegions(ply.server);
        int limit = Math.min(all.size(), 500);
        java.util.List<S2CClaimsAdminState.Entry> out =
                new java.util.ArrayList<>(limit);
        for (com.zalrono.admin.platform.bridge.ClaimsBridge.Reg r : all) {
            if (out.size() >= 500) {
                break;
            }
            out.add(new S2CClaimsAdminState.Entry(
                    r.id(), r.name(), r.dim(), r.minX(), r.minZ(), r.maxX(), r.maxZ(),
                    (byte) r.kind(), r.ownerName()));
        }
        // The leading flag is the viewer's own bypass state, not a property of the regions.
        Net.send(ply, new S2CClaimsAdminState(
                com.zalrono.admin.platform.bridge.ClaimsBridge.isBypass(
                        ply.server, ply.getUUID()), out));
    }

    /**
     * Mirrors sendClaims for clans. V8 clients first get the tool flags, and bank adjustment is
     * advertised only to the owner. The clan list is capped at 300 rows.
     */
    private static void sendClans(ServerPlayer ply) {
        if (ClientProto.supportsV8(ply)) {
            Net.send(ply, new S2CClanTools(
                    com.zalrono.admin.platform.bridge.ClansBridge.canDetails(),
                    OwnerAccess.isOwner(ply)
                            && com.zalrono.admin.platform.bridge.ClansBridge.canAdjustBank(),
                    com.zalrono.admin.platform.bridge.ClansBridge.canCancelWar()));
        }
        if (!com.zalrono.admin.platform.bridge.ClansBridge.available()) {
            Net.send(ply, new S2CResult(false, "unavailable"));
            return;
        }
        java.util.List<com.zalrono.admin.platform.bridge.ClansBridge.ClanRow> all =
                com.zalrono.admin.platform.bridge.ClansBridge.allClans(ply.server);
        int limit = Math.min(all.size(), 300);
        java.util.List<S2CClansAdminState.Entry> out =
                new java.util.ArrayList<>(limit);
        for (com.zalrono.admin.platform.bridge.ClansBridge.ClanRow row : all) {
            if (out.size() >= 300) {
                break;
            }
            out.add(new S2CClansAdminState.Entry(
                    row.id(), row.name(), row.tag(), row.color(), row.level(), row.members(),
                    row.balance(), row.atWar()));
        }
        Net.send(ply, new S2CClansAdminState(out));
    }

    /**
     * Checks run in order: protocol, permission, bridge support, clan lookup, then ledger load.
     * Each failure answers with a details packet carrying an error code instead of a general
     * result. On a permission failure, gate has already sent its own messages, and the code
     * re-reads the license to choose "license_disabled" or "no_permission".
     */
    public static void clanDetails(ServerPlayer ply, java.util.UUID clanId) {
        if (!ClientProto.supportsV8(ply)) {
            return;
        }
        if (!gate(ply, Cap.CLANS_ADMIN)) {
            sendClanError(ply, clanId,
                    LicenseGate.isLicensed() ? "no_permission" : "license_disabled");
            return;
        }
        if (!com.zalrono.admin.platform.bridge.ClansBridge.canDetails()) {
            sendClanError(ply, clanId, "unavailable");
            return;
        }
        var details = com.zalrono.admin.platform.bridge.ClansBridge.details(ply.server, clanId);
        if (details == null) {
            sendClanError(ply, clanId, "not_found");
            return;
        }
        java.util.List<S2CClanDetails.Ledger> out = new java.util.ArrayList<>();
        var ledger = com.zalrono.admin.platform.bridge.ClansBridge.ledger(
                ply.server, clanId, S2CClanDetails.MAX_LEDGER);
        if (ledger == null) {
            sendClanError(ply, clanId, "load_failed");
            return;
        }
        // Ledger rows without a transaction id are skipped. Text fields are cut to fixed widths:
        // kind to 64, reason to 160, name to 64, tag to 16 and war states to 32. At most 16 issues
        // are kept, each up to 200 characters.
        for (var row : ledger) {
            if (row.transactionId() == null) {
                continue;
            }
            out.add(new S2CClanDetails.Ledger(
                    row.transactionId(), row.actorId(), limited(row.kind(), 64), limited(row.reason(), 160),
                    row.delta(), row.before(), row.after(), row.requestId(), row.timestamp(),
                    row.relatedId()));
        }
        Net.send(ply, new S2CClanDetails(
                clanId, "",
                OwnerAccess.isOwner(ply)
                        && com.zalrono.admin.platform.bridge.ClansBridge.canAdjustBank(),
                com.zalrono.admin.platform.bridge.ClansBridge.canCancelWar(),
                limited(details.name(), 64), limited(details.tag(), 16), details.owner(), details.bank(),
                details.revision(), details.members(), details.territories(), details.activeWarId(),
                limited(details.warState(), 32), limited(details.warOutcome(), 32),
                details.issues().stream().limit(16).map(i -> limited(i, 200)).toList(),
                java.util.List.copyOf(out)));
    }

    /**
     * The error form fills every other field with zeros, nulls, empty strings and empty lists. A
     * null clan id sends nothing, because the packet is keyed by that id.
     */
    private static void sendClanError(ServerPlayer ply, java.util.UUID clanId, String error) {
        if (clanId == null) {
            return;
        }
        Net.send(ply, new S2CClanDetails(
                clanId, error, false, false, "", "", null, 0, 0, 0, 0,
                null, "", "", java.util.List.of(), java.util.List.of()));
    }

    /**
     * Null becomes an empty string. Longer strings keep their first max characters, so
     * limited("abcdef", 4) returns "abcd".
     */
    private static String limited(String v, int max) {
        if (v == null) {
            return "";
        }
        return v.length() <= max ? v : v.substring(0, max);
    }

    /**
     * Bank adjustment must pass the owner-only gate before the general CLANS_ADMIN gate. Because
     * the first test compares op to ADJUST_BANK, a null op falls through to the later validation.
     */
    public static void clanMutation(ServerPlayer ply, C2SClanMutation pkt) {
        if (!ClientProto.supportsV8(ply)) {
            return;
        }
        if (pkt.op() == C2SClanMutation.Op.ADJUST_BANK && !gateOp(ply)) {
            clanReceipt(ply, pkt, new com.zalrono.admin.platform.bridge.ClansBridge.Mutation(
                    false, "no_permission", 0L, 0L));
            return;
        }
        if (!gate(ply, Cap.CLANS_ADMIN)) {
            clanReceipt(ply, pkt, new com.zalrono.admin.platform.bridge.ClansBridge.Mutation(
                    false, LicenseGate.isLicensed()
                            ? "no_permission"
                            : "license_disabled", 0L, 0L));
            return;
        }
        // The request is rejected unless it runs on the server thread and carries a clan id, a
        // request id, a non-negative expected revision and an op.
        if (!ply.server.isSameThread() || pkt.clanId() == null || pkt.requestId() == null
                || pkt.expectedRevision() < 0 || pkt.op() == null) {
            clanReceipt(ply, pkt, new com.zalrono.admin.platform.bridge.ClansBridge.Mutation(
                    false, "invalid_request", 0L, 0L));
            return;
        }
        // The reason is trimmed before checks, so "  fix  " becomes "fix". An empty reason, one
        // longer than 160 characters, or one containing a control character is refused.
        String reason = pkt.reason() == null ? "" : pkt.reason().trim();
        if (reason.isBlank() || reason.length() > 160 || reason.chars().anyMatch(Character::isISOControl)) {
            clanReceipt(ply, pkt, new com.zalrono.admin.platform.bridge.ClansBridge.Mutation(
                    false, "invalid_reason", 0L, 0L));
            return;
        }
        com.zalrono.admin.platform.bridge.ClansBridge.Mutation result;
        if (pkt.op() == C2SClanMutation.Op.ADJUST_BANK) {
            // A bank adjustment must carry no war id and a nonzero delta.
            if (pkt.warId() != null || pkt.delta() == 0) {
                result = new com.zalrono.admin.platform.bridge.ClansBridge.Mutation(
                        false, "invalid_request", 0L, 0L);
            } else {
                result = com.zalrono.admin.platform.bridge.ClansBridge.adjustBank(ply.server,
                        pkt.clanId(), pkt.delta(), ply.getUUID(), reason, pkt.requestId(),
                        pkt.expectedRevision());
            }
        } else if (pkt.warId() == null || pkt.delta() != 0
                || !com.zalrono.admin.platform.bridge.ClansBridge.canCancelWar()) {
            result = com.zalrono.admin.platform.bridge.ClansBridge.Mutation.unavailable();
        } else if (!com.zalrono.admin.platform.bridge.ClansBridge.warBelongsToClan(
                ply.server, pkt.warId(), pkt.clanId())) {
            result = new com.zalrono.admin.platform.bridge.ClansBridge.Mutation(false, "bad_target", 0L, 0L);
        } else {
            result = com.zalrono.admin.platform.bridge.ClansBridge.cancelWar(ply.server,
                    pkt.warId(), ply.getUUID(), reason, pkt.requestId(), pkt.expectedRevision());
        }
        // Only successful results not coded "replayed" are logged. The log detail is the delta or
        // war id plus the reason, cut to 200 characters.
        if (result.success() && !"replayed".equals(result.code())) {
            AdminStore.get(ply.server).log(ply.getGameProfile().getName(),
                    pkt.op() == C2SClanMutation.Op.ADJUST_BANK
                            ? "clan_bank_adjust" : "clan_war_cancel",
                    pkt.clanId().toString(),
                    limited((pkt.op() == C2SClanMutation.Op.ADJUST_BANK
                            ? String.valueOf(pkt.delta()) : pkt.warId().toString()) + ": " + reason, 200));
        }
        // After validation, every outcome sends a receipt and then reloads the details and the
        // clan list. clanDetails runs its own gate again.
        clanReceipt(ply, pkt, result);
        clanDetails(ply, pkt.clanId());
        sendClans(ply);
    }

    /**
     * Nothing is sent when the clan id or request id is null, because the result packet is keyed
     * by both. Requests missing either id therefore get no receipt.
     */
    private static void clanReceipt(ServerPlayer ply, C2SClanMutation pkt,
                                    com.zalrono.admin.platform.bridge.ClansBridge.Mutation result) {
        if (pkt.clanId() == null || pkt.requestId() == null) {
            return;
        }
        Net.send(ply, new S2CClanMutationResult(pkt.clanId(), pkt.requestId(),
                result.success(), result.code(), result.revision(), result.balance()));
    }


    /**
     * MUTE and UNMUTE need the MUTE cap, KICK needs KICK, and BAN and UNBAN need BAN. Only mute,
     * kick and ban check target protection, so lifting a punishment works on anyone.
     */
    public static void punish(ServerPlayer ply, C2SPunish.Op op, UUID targetId, long durationMs, String reason) {
        Cap gateCap = switch (op) {
            case MUTE, UNMUTE -> Cap.MUTE;
            case KICK -> Cap.KICK;
            case BAN, UNBAN -> Cap.BAN;
        };
        if (!gate(ply, gateCap)) {
            return;
        }
        AdminStore store = AdminStore.get(ply.server);
        ServerPlayer target = ply.server.getPlayerList().getPlayer(targetId);
        boolean punitive = op == C2SPunish.Op.MUTE || op == C2SPunish.Op.KICK
                || op == C2SPunish.Op.BAN;
        if (punitive) {
            // A target counts as protected if the owner check on its id matches, or if it is
            // online and is an op or the owner. Stored staff are protected from everyone except
            // the owner.
            if (OwnerAccess.owns(ply.server, targetId)
                    || (target != null && (isOp(target) || OwnerAccess.isOwner(target)))) {
                Net.send(ply, new S2CResult(false, "target_protected"));
                return;
            }
            if (store.isStaff(targetId) && !OwnerAccess.isOwner(ply)) {
                Net.send(ply, new S2CResult(false, "target_protected"));
                return;
            }
        }
        long now = System.currentTimeMillis();
        // A negative duration means permanent, stored as -1. Otherwise the expiry is now plus the
        // duration, so 600,000 ms expires ten minutes from now.
        long until = durationMs < 0 ? -1L : now + durationMs;
        String byName = ply.getGameProfile().getName();
        String cleanReason = reason == null ? "" : reason.trim();
        // An offline target's name is taken from store records. If no name is known, the action
        // stops with "bad_target" before anything is stored.
        String targetName = target != null ? target.getGameProfile().getName() : knownName(store, targetId);
        if (targetName == null) {
            Net.send(ply, new S2CResult(false, "bad_target"));
            return;
        }

        switch (op) {
            case MUTE -> {
                // Muting and kicking need the target online. A ban is stored for offline targets
                // too, and disconnects the target only when online.
                if (target == null) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                store.mute(new AdminStore.Punishment(targetId, targetName, until, cleanReason, byName, now));
                target.sendSystemMessage(punishNotice("spixyadmin.msg.you_muted", cleanReason, until, now));
                store.log(byName, "mute", targetName, details(cleanReason, durationMs));
            }
            case UNMUTE -> {
                store.unmute(targetId);
                store.log(byName, "unmute", targetName, "");
            }
            case KICK -> {
                if (target == null) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                target.connection.disconnect(punishNotice("spixyadmin.msg.kicked", cleanReason, -1L, now));
                store.log(byName, "kick", targetName, cleanReason);
            }
            case BAN -> {
                store.ban(new AdminStore.Punishment(targetId, targetName, until, cleanReason, byName, now));
                if (target != null) {
                    target.connection.disconnect(punishNotice("spixyadmin.msg.banned", cleanReason, until, now));
                }
                store.log(byName, "ban", targetName, details(cleanReason, durationMs));
                NotifyService.push(ply.server, "ban", targetName, byName);
            }
            case UNBAN -> {
                store.unban(targetId);
                store.log(byName, "unban", targetName, "");
            }
        }
        // After success, the players, punishments and header are resent, since mute and ban counts
        // appear in the snapshot.
        Net.send(ply, new S2CResult(true, "done"));
        sendPlayersAll(ply);
        sendPunishments(ply);
        snapshot(ply);
    }

    /**
     * Looks for a name in mutes, then bans, then staff, then the store's name index. The result
     * can be null when none of them knows the id.
     */
    private static String knownName(AdminStore store, UUID id) {
        AdminStore.Punishment m = store.muteOf(id);
        if (m != null) {
            return m.name();
        }
        AdminStore.Punishment b = store.banOf(id);
        if (b != null) {
            return b.name();
        }
        AdminStore.StaffEntry st = store.staffOf(id);
        if (st != null) {
            return st.name();
        }
        return store.nameOf(id);
    }

    /**
     * Uses whole minutes by integer division, so 90,000 ms reads "1m" and -1 reads "perm". A
     * non-empty reason is appended after a middle dot.
     */
    private static String details(String reason, long durationMs) {
        String dur = durationMs < 0 ? "perm" : (durationMs / 60000) + "m";
        return reason.isEmpty() ? dur : dur + " \u00b7 " + reason;
    }

    /**
     * The remaining-time line appears only when until is not -1, so kicks, which pass -1, show no
     * time. The reason line appears only for a non-empty reason.
     */
    public static Component punishNotice(String key, String reason, long until, long now) {
        MutableComponent c = Component.translatable(key);
        if (until != -1) {
            c.append("\n").append(Component.translatable("spixyadmin.msg.remaining",
                    duration(until - now)));
        }
        if (reason != null && !reason.isEmpty()) {
            c.append("\n").append(Component.translatable("spixyadmin.msg.reason", reason));
        }
        return c;
    }

    /**
     * Negative input is clamped to 0, and the largest non-zero unit picks the format. For example,
     * 3,725,000 ms gives 3725 s, which is 1 h 2 m. 90,061,000 ms gives 1 d 1 h, and 45,000 ms
     * gives 45 s.
     */
    public static Component duration(long ms) {
        long total = Math.max(0, ms) / 1000;
        long d = total / 86400, h = (total % 86400) / 3600, m = (total % 3600) / 60;
        if (d > 0) {
            return Component.translatable("spixyadmin.dur.dh", d, h);
        }
        if (h > 0) {
            return Component.translatable("spixyadmin.dur.hm", h, m);
        }
        if (m > 0) {
            return Component.translatable("spixyadmin.dur.m", m);
        }
        return Component.translatable("spixyadmin.dur.s", total);
    }


    /**
     * Chat ops need CHAT_TOGGLE, TIME_SET needs TIME, and every other op falls to WEATHER through
     * the default branch.
     */
    public static void world(ServerPlayer ply, C2SWorld.Op op, long value) {
        Cap gateCap = switch (op) {
            case CHAT_ON, CHAT_OFF -> Cap.CHAT_TOGGLE;
            case TIME_SET -> Cap.TIME;
            default -> Cap.WEATHER;
        };
        if (!gate(ply, gateCap)) {
            return;
        }
        MinecraftServer server = ply.server;
        ServerLevel level = server.overworld();
        AdminStore store = AdminStore.get(server);
        String byName = ply.getGameProfile().getName();

        switch (op) {
            case CHAT_ON, CHAT_OFF -> {
                boolean on = op == C2SWorld.Op.CHAT_ON;
                // Nothing is logged or broadcast when chat is already in the requested state,
                // though the caller still gets "done".
                if (store.globalChat() != on) {
                    store.setGlobalChat(on);
                    store.log(byName, on ? "chat_on" : "chat_off", "", "");
                    broadcast(server, Component.translatable(
                            on ? "spixyadmin.msg.chat_enabled" : "spixyadmin.msg.chat_disabled", byName));
                }
            }
            case TIME_SET -> {
                // Moves the clock forward to the next occurrence of the requested time of day,
                // keeping the elapsed day count. With day time 30000 (time of day 6000), a target
                // of 1000 gives base 24000 and next 25000, which is behind, so the result is
                // 49000. A target of 13000 gives 37000.
                long t = Math.floorMod(value, 24000L);
                long dayTime = level.getDayTime();
                long current = Math.floorMod(dayTime, 24000L);
                long base = dayTime - current;
                long next = base + t;
                if (next < dayTime) {
                    next += 24000L;
                }
                level.setDayTime(next);
                store.log(byName, "time", String.valueOf(t), "");
            }
            case WEATHER_CLEAR -> {
                // Arguments are clear duration, weather duration, raining and thundering. Clear
                // weather holds for 120000 ticks, while rain and thunder each run for 24000 ticks.
                level.setWeatherParameters(120000, 0, false, false);
                store.log(byName, "weather", "clear", "");
            }
            case WEATHER_RAIN -> {
                level.setWeatherParameters(0, 24000, true, false);
                store.log(byName, "weather", "rain", "");
            }
            case WEATHER_THUNDER -> {
                level.setWeatherParameters(0, 24000, true, true);
                store.log(byName, "weather", "thunder", "");
            }
        }
        Net.send(ply, new S2CResult(true, "done"));
        snapshot(ply);
    }

    /**
     * Sends to every online player, including the actor.
     */
    private static void broadcast(MinecraftServer server, Component message) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.sendSystemMessage(message);
        }
    }


    /**
     * Owner-only. Online ops cannot be made staff or revoked. The mask is reduced to
     * staff-grantable caps, so a mask holding only non-grantable caps leaves an empty set and
     * GRANT or SET_CAPS fails with "bad_target".
     */
    public static void staff(ServerPlayer ply, C2SStaff.Op op, UUID targetId, int capsMask) {
        if (!gateOp(ply)) {
            return;
        }
        AdminStore store = AdminStore.get(ply.server);
        ServerPlayer target = ply.server.getPlayerList().getPlayer(targetId);
        if (target != null && isOp(target)) {
            Net.send(ply, new S2CResult(false, "target_protected"));
            return;
        }
        String byName = ply.getGameProfile().getName();
        long now = System.currentTimeMillis();

        java.util.Set<Cap> grantable = Caps.staffOnly(Caps.fromMask(capsMask));

        switch (op) {
            // GRANT and SET_CAPS share one path: an existing entry is replaced but keeps its
            // original grant time. The name comes from the online profile or the existing entry,
            // so an offline player with no entry cannot be granted.
            case GRANT, SET_CAPS -> {
                if (grantable.isEmpty()) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                AdminStore.StaffEntry existing = store.staffOf(targetId);
                String name = target != null ? target.getGameProfile().getName()
                        : (existing != null ? existing.name() : null);
                if (name == null) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                store.putStaff(new AdminStore.StaffEntry(targetId, name, grantable, ply.getUUID(), byName,
                        existing != null ? existing.grantedAt() : now));
                // The logged action depends on whether an entry existed, and the detail is the
                // number of caps granted.
                store.log(byName, existing == null ? "staff_grant" : "staff_caps", name,
                        String.valueOf(grantable.size()));
            }
            case REVOKE -> {
                AdminStore.StaffEntry removed = store.removeStaff(targetId);
                if (removed == null) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                store.log(byName, "staff_revoke", removed.name(), "");
            }
        }
        Net.send(ply, new S2CResult(true, "done"));
        sendStaff(ply);
        // An online target has its mode reconciled and gets fresh caps at once, so the change
        // reaches its client without a reconnect.
        if (target != null) {
            PlayerOps.reconcileMode(target);
            sendCaps(target);
        }
    }

    /**
     * Delegates with an empty name for ops that take none.
     */
    public static void claimsAdmin(ServerPlayer ply,
                                   C2SClaimsAdmin.Op op, UUID id) {
        claimsAdmin(ply, op, id, "");
    }

    /**
     * Every op requires the CLAIMS_ADMIN cap and an available claims bridge.
     */
    public static void claimsAdmin(ServerPlayer ply,
                                   C2SClaimsAdmin.Op op, UUID id, String name) {
        if (!gate(ply, Cap.CLAIMS_ADMIN)) {
            return;
        }
        if (!com.zalrono.admin.platform.bridge.ClaimsBridge.available()) {
            Net.send(ply, new S2CResult(false, "unavailable"));
            return;
        }
        AdminStore store = AdminStore.get(ply.server);
        String byName = ply.getGameProfile().getName();
        switch (op) {
            case DELETE_REGION -> {
                if (id == null) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                // The region name is read before deletion, since the region can no longer be
                // listed afterward. It stays empty when no region matches.
                String regName = "";
                for (com.zalrono.admin.platform.bridge.ClaimsBridge.Reg r
                        : com.zalrono.admin.platform.bridge.ClaimsBridge.allRegions(ply.server)) {
                    if (r.id().equals(id)) {
                        regName = r.name();
                        break;
                    }
                }
                if (!com.zalrono.admin.platform.bridge.ClaimsBridge.deleteRegion(ply.server, id)) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                store.log(byName, "claim_delete", regName, "");
            }
            // The toggle's return value is logged as "on" or "off", recording the actor's new
            // bypass state.
            case TOGGLE_BYPASS -> store.log(byName, "claim_bypass",
                    com.zalrono.admin.platform.bridge.ClaimsBridge.toggleBypass(ply.server, ply.getUUID())
                            ? "on" : "off", "");
            // Renaming and resizing need a V7 client and bridge support. A resize uses the actor's
            // id, and its failure is reported as an invalid selection rather than an invalid name.
            case RENAME_REGION, RESIZE_REGION -> {
                if (!ClientProto.supportsV7(ply)) {
                    Net.send(ply, new S2CResult(false, "unavailable"));
                    return;
                }
                boolean renaming = op == C2SClaimsAdmin.Op.RENAME_REGION;
                if (renaming
                        ? !com.zalrono.admin.platform.bridge.ClaimsBridge.canRename()
                        : !com.zalrono.admin.platform.bridge.ClaimsBridge.canResize()) {
                    Net.send(ply, new S2CResult(false, "unavailable"));
                    return;
                }
                if (id == null) {
                    Net.send(ply, new S2CResult(false, "bad_target"));
                    return;
                }
                boolean changed = renaming
                        ? com.zalrono.admin.platform.bridge.ClaimsBridge.renameRegion(ply.server, id, name)
                        : com.zalrono.admin.platform.bridge.ClaimsBridge.resizeRegion(
                                ply.server, ply.getUUID(), id);
                if (!changed) {
                    Net.send(ply, new S2CResult(false,
                            renaming ? "claim_name_invalid" : "claim_selection_invalid"));
                    return;
                }
                store.log(byName, renaming ? "claim_rename" : "claim_resize", id.toString(),
                        renaming ? name : "selection");
            }
        }
        // After success the claims view is resent, including the tool flags for V7 clients.
        Net.send(ply, new S2CResult(true, "done"));
        sendClaims(ply);
    }

    /**
     * Every op needs CLANS_ADMIN, and GIVE_MONEY and SET_LEVEL also need the owner through gateOp.
     * The clan list is scanned to find the name for the log and whether the id names a clan.
     */
    public static void clansAdmin(ServerPlayer ply, C2SClansAdmin.Op op,
                                  UUID id, long amount) {
        if (!gate(ply, Cap.CLANS_ADMIN)) {
            return;
        }
        if ((op == C2SClansAdmin.Op.GIVE_MONEY
                || op == C2SClansAdmin.Op.SET_LEVEL) && !gateOp(ply)) {
            return;
        }
        if (!com.zalrono.admin.platform.bridge.ClansBridge.available()) {
            Net.send(ply, new S2CResult(false, "unavailable"));
            return;
        }
        AdminStore store = AdminStore.get(ply.server);
        String byName = ply.getGameProfile().getName();
        String clanName = "";
        boolean exists = false;
        for (com.zalrono.admin.platform.bridge.ClansBridge.ClanRow r
                : com.zalrono.admin.platform.bridge.ClansBridge.allClans(ply.server)) {
            if (r.id().equals(id)) {
                clanName = r.name();
                exists = true;
                break;
            }
        }
        // GIVE_MONEY adjusts a player's wallet, so a clan id is rejected
        if (op == C2SClansAdmin.Op.GIVE_MONEY && exists) {
            Net.send(ply, new S2CResult(false, "bad_target"));
            return;
        }
        // Levels must lie from 1 to Integer.MAX_VALUE, so the int cast below keeps the value.
        if (op == C2SClansAdmin.Op.SET_LEVEL
                && (amount < 1 || amount > Integer.MAX_VALUE)) {
            Net.send(ply, new S2CResult(false, "bad_target"));
            return;
        }
        boolean ok = switch (op) {
            case DISBAND -> com.zalrono.admin.platform.bridge.ClansBridge.disband(ply.server, id);
            case STOP_WAR -> com.zalrono.admin.platform.bridge.ClansBridge.stopWar(ply.server, id);
            case SET_LEVEL -> com.zalrono.admin.platform.bridge.ClansBridge.setLevel(
                    ply.server, id, (int) Math.max(1, amount));
            case GIVE_MONEY -> com.zalrono.admin.platform.bridge.ClansBridge.giveMoney(
                    ply.server, id, amount);
        };
        // A false return from the bridge is reported as "bad_target", and nothing is logged.
        if (!ok) {
            Net.send(ply, new S2CResult(false, "bad_target"));
            return;
        }
        switch (op) {
            case DISBAND -> store.log(byName, "clan_disband", clanName, "");
            case STOP_WAR -> store.log(byName, "clan_stop_war", clanName, "");
            case SET_LEVEL -> store.log(byName, "clan_level", clanName, String.valueOf(Math.max(1, amount)));
            // A wallet adjustment is logged against the raw id, since no clan name applies.
            case GIVE_MONEY -> store.log(byName, "player_wallet_adjust", id.toString(), String.valueOf(amount));
        }
        Net.send(ply, new S2CResult(true, "done"));
        sendClans(ply);
    }
}
