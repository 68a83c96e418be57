/*
 * Serves client requests for the player panel: saved homes, the return to the last death point,
 * friendships, teleport requests between friends, and player groups. Every public action first
 * passes gate, which checks the license and the module switches. It then reads and changes
 * PlayerStore entries, calls touch after a persistent change, and replies with a result key.
 * Finally it calls sendState for each affected player who is online. sendState builds the whole
 * panel view as one S2CPlayerState packet from the store, the in-memory TPA map and the online
 * player list. Three static maps keyed by player UUID (pending TPA requests, last refresh and last
 * nudge) are held only in memory, and onLogout clears a player's rows from them.
 */
package com.zalrono.admin.platform.player;

import com.mojang.authlib.GameProfile;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.adventure.AdventureService;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SFriend;
import com.zalrono.admin.platform.net.packet.C2SGroup;
import com.zalrono.admin.platform.net.packet.C2SHome;
import com.zalrono.admin.platform.net.packet.C2STpa;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CPlayerState;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.stats.StatsService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the player panel: homes, death point, friends, TPA and
 * groups. Pending TPA requests live only in memory and are dropped on logout;
 * teleports use stored destinations or the target player's position.
 */
public final class PlayerPanelService {

    /**
     * Lifetime of a friend request or group invite: 10 × 60,000 ms = 600,000 ms, ten minutes. It
     * is stored as an absolute epoch-millisecond expiry, now + REQ_TTL_MS.
     */
    public static final long REQ_TTL_MS = 10 * 60_000L;
    /**
     * Lifetime of a pending TPA request, 30 seconds, stored in TPA as an absolute expiry in the
     * same way.
     */
    public static final long TPA_TTL_MS = 30_000L;

    /**
     * Rule for home and group names after trimming: 1 to 16 characters, each a Unicode letter, a
     * digit, underscore, hyphen or space. matches() requires the whole string to fit, so an empty
     * or 17-character name fails; "My Base-2" passes and "base!" does not.
     */
    private static final Pattern NAME_OK = Pattern.compile("[\\p{L}0-9_\\- ]{1,16}");

    /**
     * Each call returns whatever AdminServerState.config() holds at that moment, and nothing is
     * cached in this class.
     */
    private static AdminConfig cfg() {
        return AdminServerState.config();
    }

    private PlayerPanelService() {
    }

    // Pending TPA requests, kept in memory only.
    private static final Map<UUID, Map<UUID, Long>> TPA = new HashMap<>(); // target -> from -> expiry

    /**
     * Returns true when licensed. Otherwise it tells the client it is unlicensed with
     * S2CLicense(false) and sends a failed result with the key "disabled", so the caller only has
     * to return.
     */
    private static boolean license(ServerPlayer sp) {
        if (LicenseGate.isLicensed()) return true;
        Net.send(sp, new S2CLicense(false));
        Net.send(sp, new S2CResult(false, "disabled"));
        return false;
    }

    /**
     * Entry check shared by every action: license first, then the panel master switch and the
     * action's own module flag. module_off is reported if either switch is off, so homes enabled
     * with the panel disabled still fails.
     */
    private static boolean gate(ServerPlayer sp, boolean module) {
        if (!license(sp)) return false;
        if (!cfg().modulePlayerPanel() || !module) {
            result(sp, false, "module_off");
            return false;
        }
        return true;
    }

    private static void result(ServerPlayer sp, boolean ok, String key) {
        Net.send(sp, new S2CResult(ok, key));
    }

    /**
     * A client hello gets a full snapshot at once, bypassing the refresh rate limit.
     */
    public static void onHello(ServerPlayer sp) {
        sendState(sp);
    }

    /**
     * Time in epoch ms of the last granted refresh per player.
     */
    private static final Map<UUID, Long> LAST_REFRESH = new HashMap<>();
    private static final long REFRESH_MIN_MS = 1000L;

    /**
     * Drops a refresh silently if the last granted one was less than REFRESH_MIN_MS ago. For
     * example, refreshes at t=0 and t=600 ms send one snapshot, and one at t=1000 sends again
     * because 1000 − 0 is not below 1000. Only granted refreshes store a timestamp, so rapid calls
     * do not push the window forward.
     */
    public static void refreshRequested(ServerPlayer sp) {
        // Full-state refreshes are rate-limited per player.
        long now = System.currentTimeMillis();
        Long last = LAST_REFRESH.get(sp.getUUID());
        if (last != null && now - last < REFRESH_MIN_MS) return;
        LAST_REFRESH.put(sp.getUUID(), now);
        sendState(sp);
    }

    /** Nudges (chat spam) are rate-limited per sender; acts are not. */
    private static final Map<UUID, Long> LAST_NUDGE_OP = new HashMap<>();
    /**
     * Minimum spacing between two nudging actions by one sender: friend request, TPA ask or group
     * invite.
     */
    private static final long NUDGE_MIN_MS = 1500L;

    /**
     * Called just before an action would message another player. A refusal reports slow_down.
     * Success records the time, so any nudging action of any kind within 1500 ms after it is
     * refused.
     */
    private static boolean nudgeAllowed(ServerPlayer sp) {
        long now = System.currentTimeMillis();
        Long last = LAST_NUDGE_OP.get(sp.getUUID());
        if (last != null && now - last < NUDGE_MIN_MS) {
            result(sp, false, "slow_down");
            return false;
        }
        LAST_NUDGE_OP.put(sp.getUUID(), now);
        return true;
    }

    // ---- full state ----

    public static void sendState(ServerPlayer sp) {
        // When unlicensed, nothing at all is sent here, not even a result packet.
        if (!LicenseGate.isLicensed()) return;
        AdminConfig c = cfg();
        MinecraftServer server = sp.server;
        PlayerStore store = PlayerStore.get(server);
        PlayerStore.PlayerEntry pe = store.entryOf(sp.getUUID());
        long now = System.currentTimeMillis();

        // Bit mask of enabled modules.
        int mods = 0;
        // Panel flags are set only while the panel master switch is on, matching gate. Stats,
        // reports, tab and ranks are announced regardless of that switch.
        if (c.modulePlayerPanel()) {
            mods |= S2CPlayerState.F_PANEL;
            if (c.moduleHomes()) mods |= S2CPlayerState.F_HOMES;
            if (c.moduleDeathPoint()) mods |= S2CPlayerState.F_DEATH;
            if (c.moduleFriends()) mods |= S2CPlayerState.F_FRIENDS;
            if (c.moduleGroups()) mods |= S2CPlayerState.F_GROUPS;
            if (c.moduleChat()) mods |= S2CPlayerState.F_CHAT;
        }
        if (c.moduleStats()) mods |= S2CPlayerState.F_STATS;
        if (c.moduleReports()) mods |= S2CPlayerState.F_REPORTS;
        if (c.moduleTab()) mods |= S2CPlayerState.F_TAB;
        if (c.moduleRanks()) mods |= S2CPlayerState.F_RANKS;

        // Home coordinates are floored to whole blocks for display, so x = -3.2 becomes -4 rather
        // than the -3 a plain int cast gives. The stored doubles keep full precision for
        // teleporting.
        List<S2CPlayerState.HomeDto> homes = new ArrayList<>();
        for (PlayerStore.Home h : pe.homes.values()) {
            homes.add(new S2CPlayerState.HomeDto(h.name(), h.dim(),
                    (int) Math.floor(h.x()), (int) Math.floor(h.y()), (int) Math.floor(h.z())));
        }

        // Each friend is marked online when they are currently in the server's player list.
        List<S2CPlayerState.FriendDto> friends = new ArrayList<>();
        for (UUID f : pe.friends) {
            ServerPlayer fp = server.getPlayerList().getPlayer(f);
            friends.add(new S2CPlayerState.FriendDto(f, nameOf(server, f), fp != null));
        }

        List<S2CPlayerState.ReqDto> friendReqs = new ArrayList<>();
        // Incoming friend requests are listed with remaining seconds. Expired entries are not
        // filtered here and show as 0.
        for (Map.Entry<UUID, Long> e : pe.friendReqs.entrySet()) {
            friendReqs.add(new S2CPlayerState.ReqDto(e.getKey(), nameOf(server, e.getKey()), remainSec(e.getValue(), now)));
        }

        List<S2CPlayerState.PickDto> outgoing = new ArrayList<>();
        // Players this one has sent friend requests to, as returned by the store.
        for (UUID t : store.outgoingRequestsFrom(sp.getUUID())) {
            outgoing.add(new S2CPlayerState.PickDto(t, nameOf(server, t)));
        }

        List<S2CPlayerState.ReqDto> tpaReqs = new ArrayList<>();
        // Incoming TPA requests for this player. Expired entries are removed from the in-memory
        // map while the view is built, so sendState also prunes TPA.
        Map<UUID, Long> mine = TPA.get(sp.getUUID());
        if (mine != null) {
            mine.values().removeIf(exp -> exp < now);
            for (Map.Entry<UUID, Long> e : mine.entrySet()) {
                tpaReqs.add(new S2CPlayerState.ReqDto(e.getKey(), nameOf(server, e.getKey()), remainSec(e.getValue(), now)));
            }
        }

        // Each group the store lists for this player is sent with its owner and with every
        // member's name and online flag. Server-side, only the owner may invite, kick or disband.
        List<S2CPlayerState.GroupDto> groups = new ArrayList<>();
        for (PlayerStore.Group g : store.groupsOf(sp.getUUID())) {
            List<S2CPlayerState.MemberDto> members = new ArrayList<>();
            for (UUID m : g.members) {
                members.add(new S2CPlayerState.MemberDto(m, nameOf(server, m),
                        server.getPlayerList().getPlayer(m) != null));
            }
            groups.add(new S2CPlayerState.GroupDto(g.id, g.name, g.owner, members));
        }

        List<S2CPlayerState.ReqDto> invites = new ArrayList<>();
        for (PlayerStore.Group g : store.invitedTo(sp.getUUID())) {
            Long exp = g.invites.get(sp.getUUID());
            // An invite with no stored expiry falls back to now, which gives 0 remaining seconds.
            invites.add(new S2CPlayerState.ReqDto(g.id, g.name, remainSec(exp == null ? now : exp, now)));
        }

        // Picker candidates are the online players other than the caller, at most PICKER_CAP
        // (100), in player-list order.
        List<S2CPlayerState.PickDto> online = new ArrayList<>();
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other.getUUID().equals(sp.getUUID())) continue;
            if (online.size() >= PICKER_CAP) break;
            online.add(new S2CPlayerState.PickDto(other.getUUID(), other.getGameProfile().getName()));
        }

        // Same sum as effectiveMaxHomes. The cooldowns below are sent as remaining whole seconds,
        // rounded up by remainSec.
        int maxHomes = c.maxHomes() + RankService.bonusHomes(server, sp.getUUID());
        // The death point goes out only as a present flag plus its dimension id, with no
        // coordinates. An empty string is sent as the dimension when no death point is stored.
        Net.sendV3(sp, new S2CPlayerState(mods, maxHomes,
                remainSec(pe.homeCdUntil, now), tpaModeByte(c.tpaMode()),
                remainSec(pe.tpaCdUntil, now), c.localChatRadius(),
                homes, pe.death != null, pe.death == null ? "" : pe.death.dim(),
                friends, friendReqs, outgoing, tpaReqs, groups, invites, online));
        // Stats are pushed right after each snapshot, so every state refresh also refreshes stats.
        StatsService.push(sp);
    }

    /** Effective home cap: base maxHomes + rank bonus. */
    private static int effectiveMaxHomes(ServerPlayer sp) {
        // Config base plus the rank bonus; base 3 with a bonus of 2 allows 5 homes.
        return cfg().maxHomes() + RankService.bonusHomes(sp.server, sp.getUUID());
    }

    /** Cooldown length after the rank percentage (50 = half, 200 = double). */
    private static long scaledCooldownMs(ServerPlayer sp, int sec) {
        // Works in long, multiplying before dividing, so truncation happens only once. For
        // example, 45 s at 150% is 45,000 × 150 / 100 = 67,500 ms. The 1000L literal keeps sec ×
        // 1000 from overflowing int.
        return (sec * 1000L) * RankService.cdPct(sp.server, sp.getUUID()) / 100L;
    }

    /**
     * Upper bound on the online list in each snapshot.
     */
    private static final int PICKER_CAP = 100;

    /**
     * Unknown mode strings map to request mode. tpa treats them the same way, since it only
     * special-cases "off" and "instant".
     */
    private static byte tpaModeByte(String mode) {
        return switch (mode) {
            case "instant" -> S2CPlayerState.TPA_INSTANT;
            case "off" -> S2CPlayerState.TPA_OFF;
            default -> S2CPlayerState.TPA_REQUEST;
        };
    }

    /**
     * Remaining time in whole seconds, rounded up. With 1 ms left it gives (1 + 999) / 1000 = 1,
     * not 0, and with 1000 ms left it gives 1999 / 1000 = 1. An expiry at or before now gives 0,
     * and the min clamps large gaps to Integer.MAX_VALUE before the int cast.
     */
    private static int remainSec(long untilMs, long now) {
        if (untilMs <= now) return 0;
        return (int) Math.min(Integer.MAX_VALUE, (untilMs - now + 999) / 1000);
    }

    /**
     * Lookup order: the online player's profile, then the admin store's recorded name if it is
     * non-empty, then the server profile cache. The first 8 characters of the UUID are used when
     * none of these gives a name.
     */
    private static String nameOf(MinecraftServer server, UUID u) {
        ServerPlayer online = server.getPlayerList().getPlayer(u);
        if (online != null) return online.getGameProfile().getName();
        AdminStore.PlayerRecord pr = AdminStore.get(server).player(u);
        if (pr != null && !pr.name().isEmpty()) return pr.name();
        return server.getProfileCache() == null ? short8(u)
                : server.getProfileCache().get(u).map(GameProfile::getName).orElse(short8(u));
    }

    /**
     * The first 8 characters of the standard UUID string, which is its first hex group.
     */
    private static String short8(UUID u) {
        return u.toString().substring(0, 8);
    }

    /**
     * Used for the other party of an action, who may be offline; offline players are sent nothing.
     */
    private static void sendStateIfOnline(MinecraftServer server, UUID u) {
        ServerPlayer sp = server.getPlayerList().getPlayer(u);
        if (sp != null) sendState(sp);
    }

    /**
     * Sends a chat message built from a translation key, so the receiving client renders it in its
     * own language; args fill the key's placeholders.
     */
    private static void nudge(ServerPlayer to, String key, Object... args) {
        to.sendSystemMessage(Component.translatable(key, args));
    }

    // ---- homes ----

    public static void home(ServerPlayer sp, C2SHome.Op op, String name) {
        // Homes are case-insensitive. The trimmed input is kept as the display name and its
        // lowercase form is the map key, so "Base" and "base" name the same home.
        if (!gate(sp, cfg().moduleHomes())) return;
        PlayerStore store = PlayerStore.get(sp.server);
        PlayerStore.PlayerEntry pe = store.entryOf(sp.getUUID());
        String raw = name == null ? "" : name.trim();
        String key = raw.toLowerCase();
        switch (op) {
            case SET -> {
                // Validation runs on the trimmed display name, before lowercasing.
                if (!NAME_OK.matcher(raw).matches()) {
                    result(sp, false, "home_bad_name");
                    return;
                }
                // The cap only blocks adding a new key. Setting an existing name again overwrites
                // it even at the limit.
                if (!pe.homes.containsKey(key) && pe.homes.size() >= effectiveMaxHomes(sp)) {
                    result(sp, false, "home_limit");
                    return;
                }
                // Stores the dimension id, exact position and facing of the player at this moment.
                pe.homes.put(key, new PlayerStore.Home(raw, sp.level().dimension().location().toString(),
                        sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot()));
                store.touch();
                result(sp, true, "home_saved");
                // Adventure: sethome counts toward a home goal.
                AdventureService.advance(sp, gl -> gl.kind() == Adventure.Kind.HOME, 1);
                sendState(sp);
            }
            case DELETE -> {
                if (pe.homes.remove(key) == null) {
                    result(sp, false, "home_not_found");
                    return;
                }
                store.touch();
                result(sp, true, "home_deleted");
                sendState(sp);
            }
            case TELEPORT -> {
                PlayerStore.Home home = pe.homes.get(key);
                if (home == null) {
                    result(sp, false, "home_not_found");
                    return;
                }
                long now = System.currentTimeMillis();
                // The cooldown is checked before teleporting and set only after a successful
                // teleport, so a failed teleport costs no cooldown.
                if (pe.homeCdUntil > now) {
                    result(sp, false, "cooldown");
                    return;
                }
                // A failed teleport is reported with the same key as a missing home.
                if (!Tp.teleport(sp, home.dim(), home.x(), home.y(), home.z(), home.yRot(), home.xRot())) {
                    result(sp, false, "home_not_found");
                    return;
                }
                // A configured cooldown of 0 or less disables it. Otherwise it is scaled by the
                // player's rank percentage.
                if (cfg().homeCooldownSec() > 0) {
                    pe.homeCdUntil = now + scaledCooldownMs(sp, cfg().homeCooldownSec());
                    store.touch();
                }
                result(sp, true, "tp_ok");
                sendState(sp);
            }
            // Any other op is ignored and gets no reply.
            default -> { }
        }
    }

    // ---- death point ----

    public static void deathBack(ServerPlayer sp) {
        // Teleports the player back to the stored death point, which is then cleared.
        if (!gate(sp, cfg().moduleDeathPoint())) return;
        PlayerStore store = PlayerStore.get(sp.server);
        PlayerStore.PlayerEntry pe = store.entryOf(sp.getUUID());
        PlayerStore.DeathPoint dp = pe.death;
        if (dp == null) {
            result(sp, false, "no_death_point");
            return;
        }
        // Keeps the player's current facing, because death points store no rotation.
        if (!Tp.teleport(sp, dp.dim(), dp.x(), dp.y(), dp.z(), sp.getYRot(), sp.getXRot())) {
            result(sp, false, "no_death_point");
            return;
        }
        // The death point is single-use. It is cleared only after a successful teleport, so a
        // failed attempt can be retried.
        pe.death = null;
        store.touch();
        result(sp, true, "tp_ok");
        sendState(sp);
    }

    /** Called from the death event: stores the death position (if enabled). */
    public static void onDeath(ServerPlayer sp) {
        // Runs without gate, so it never sends a result packet. Each death overwrites the previous
        // point and its timestamp.
        if (!LicenseGate.isLicensed()) return;
        if (!cfg().modulePlayerPanel() || !cfg().moduleDeathPoint()) return;
        PlayerStore store = PlayerStore.get(sp.server);
        store.entryOf(sp.getUUID()).death = new PlayerStore.DeathPoint(
                sp.level().dimension().location().toString(), sp.getX(), sp.getY(), sp.getZ(),
                System.currentTimeMillis());
        store.touch();
    }

    // ---- friends ----

    public static void friend(ServerPlayer sp, C2SFriend.Op op, UUID target) {
        if (!gate(sp, cfg().moduleFriends())) return;
        MinecraftServer server = sp.server;
        PlayerStore store = PlayerStore.get(server);
        PlayerStore.PlayerEntry me = store.entryOf(sp.getUUID());
        long now = System.currentTimeMillis();

        switch (op) {
            case REQUEST -> {
                if (sp.getUUID().equals(target)) {
                    result(sp, false, "self");
                    return;
                }
                if (me.friends.contains(target)) {
                    result(sp, false, "already_friends");
                    return;
                }
                // The caller's own friend limit is checked before the auto-accept below, and
                // ACCEPT checks both sides again.
                if (me.friends.size() >= PlayerStore.MAX_FRIENDS) {
                    result(sp, false, "friend_limit");
                    return;
                }
                // A request already waiting from the target is accepted instead.
                if (me.friendReqs.containsKey(target)) {
                    // Handles mutual requests: if B already asked A, A's request to B becomes an
                    // accept. It goes through ACCEPT's expiry and limit checks.
                    friend(sp, C2SFriend.Op.ACCEPT, target);
                    return;
                }
                // New requests can only go to players who are online.
                ServerPlayer tp = server.getPlayerList().getPlayer(target);
                if (tp == null) {
                    result(sp, false, "offline");
                    return;
                }
                PlayerStore.PlayerEntry te = store.entryOf(target);
                Long existing = te.friendReqs.get(sp.getUUID());
                // A still-valid duplicate is answered as success, with no new nudge and no new
                // expiry. An entry at or past its expiry is overwritten below.
                if (existing != null && existing >= now) {
                    result(sp, true, "friend_requested");
                    return;
                }
                if (te.friendReqs.size() >= PlayerStore.MAX_PENDING_REQS) {
                    result(sp, false, "friend_limit");
                    return;
                }
                // The rate limit is checked last, so refused or duplicate requests do not use up
                // the nudge window.
                if (!nudgeAllowed(sp)) return;
                te.friendReqs.put(sp.getUUID(), now + REQ_TTL_MS);
                store.touch();
                nudge(tp, "spixyadmin.msg.friend_request", sp.getGameProfile().getName());
                result(sp, true, "friend_requested");
                sendState(sp);
                sendState(tp);
            }
            case ACCEPT -> {
                // The request is removed before any check, so an expired or limit-blocked request
                // is used up either way, and touch saves that removal.
                Long exp = me.friendReqs.remove(target);
                if (exp == null || exp < now) {
                    store.touch();
                    result(sp, false, "request_expired");
                    return;
                }
                PlayerStore.PlayerEntry te = store.entryOf(target);
                // Both players must have room. Friendship is then added to both entries.
                if (me.friends.size() >= PlayerStore.MAX_FRIENDS || te.friends.size() >= PlayerStore.MAX_FRIENDS) {
                    store.touch();
                    result(sp, false, "friend_limit");
                    return;
                }
                me.friends.add(target);
                te.friends.add(sp.getUUID());
                // Also clears any crossing request from the caller to the target.
                te.friendReqs.remove(sp.getUUID());
                store.touch();
                result(sp, true, "friend_added");
                ServerPlayer tp = server.getPlayerList().getPlayer(target);
                if (tp != null) nudge(tp, "spixyadmin.msg.friend_accepted", sp.getGameProfile().getName());
                sendState(sp);
                sendStateIfOnline(server, target);
            }
            case DECLINE -> {
                // Declining always reports success, even when no request existed.
                if (me.friendReqs.remove(target) != null) store.touch();
                result(sp, true, "friend_declined");
                sendState(sp);
                sendStateIfOnline(server, target);
            }
            case CANCEL -> {
                // Only an entry that peek returns is changed; if it returns null, nothing is
                // removed. CANCEL sends no result packet, only refreshed state.
                PlayerStore.PlayerEntry te = store.peek(target);
                if (te != null && te.friendReqs.remove(sp.getUUID()) != null) store.touch();
                sendState(sp);
                sendStateIfOnline(server, target);
            }
            case REMOVE -> {
                // Each side is removed on its own, so a one-sided entry is still cleaned up. touch
                // runs only if either set changed.
                boolean changed = me.friends.remove(target);
                PlayerStore.PlayerEntry te = store.peek(target);
                if (te != null) changed |= te.friends.remove(sp.getUUID());
                if (changed) store.touch();
                result(sp, true, "friend_removed");
                sendState(sp);
                sendStateIfOnline(server, target);
            }
            default -> { }
        }
    }

    // ---- TPA ----

    public static void tpa(ServerPlayer sp, C2STpa.Op op, UUID target) {
        if (!gate(sp, cfg().moduleFriends())) return; // TPA belongs to the friends module
        // The off mode refuses every op, including accepting or declining requests stored before
        // the switch.
        if ("off".equals(cfg().tpaMode())) {
            result(sp, false, "tpa_off");
            return;
        }
        MinecraftServer server = sp.server;
        PlayerStore store = PlayerStore.get(server);
        long now = System.currentTimeMillis();

        switch (op) {
            case ASK -> {
                // Asking needs the target in the caller's friend set, the target online and the
                // caller off cooldown.
                PlayerStore.PlayerEntry me = store.entryOf(sp.getUUID());
                if (!me.friends.contains(target)) {
                    result(sp, false, "not_friends");
                    return;
                }
                ServerPlayer tp = server.getPlayerList().getPlayer(target);
                if (tp == null) {
                    result(sp, false, "offline");
                    return;
                }
                if (me.tpaCdUntil > now) {
                    result(sp, false, "cooldown");
                    return;
                }
                // Instant mode skips the request and moves the asker straight to the target, then
                // starts the asker's cooldown.
                if ("instant".equals(cfg().tpaMode())) {
                    teleportToPlayer(sp, tp);
                    if (cfg().tpaCooldownSec() > 0) {
                        me.tpaCdUntil = now + scaledCooldownMs(sp, cfg().tpaCooldownSec());
                        store.touch();
                    }
                    result(sp, true, "tp_ok");
                    sendState(sp);
                    return;
                }
                Map<UUID, Long> to = TPA.get(target);
                Long existing = to == null ? null : to.get(sp.getUUID());
                // A still-valid duplicate ask is answered as success with no new nudge, the same
                // as friend requests.
                if (existing != null && existing >= now) {
                    result(sp, true, "tpa_sent");
                    return;
                }
                if (!nudgeAllowed(sp)) return;
                // Requests are kept per target as requester → expiry. A new ask replaces an
                // expired one.
                TPA.computeIfAbsent(target, k -> new HashMap<>()).put(sp.getUUID(), now + TPA_TTL_MS);
                nudge(tp, "spixyadmin.msg.tpa_request", sp.getGameProfile().getName());
                result(sp, true, "tpa_sent");
                sendState(sp);
                sendState(tp);
            }
            case ACCEPT -> {
                Map<UUID, Long> to = TPA.get(sp.getUUID());
                // The request is removed before validation, so it is used up even if the requester
                // turns out to be offline, not a friend or on cooldown.
                Long exp = to == null ? null : to.remove(target);
                if (exp == null || exp < now) {
                    result(sp, false, "request_expired");
                    return;
                }
                ServerPlayer requester = server.getPlayerList().getPlayer(target);
                if (requester == null) {
                    result(sp, false, "offline");
                    return;
                }
                // Friendship is checked again on accept.
                PlayerStore.PlayerEntry teEntry = store.entryOf(sp.getUUID());
                // Only the accepter's own friend set is checked here.
                if (!teEntry.friends.contains(target)) {
                    result(sp, false, "not_friends");
                    return;
                }
                // The requester's cooldown is checked on accept; both sides are told.
                PlayerStore.PlayerEntry reqEntry = store.entryOf(target);
                // When the requester is still on cooldown, both the accepter and the requester get
                // the cooldown result.
                if (reqEntry.tpaCdUntil > now) {
                    result(sp, false, "cooldown");
                    result(requester, false, "cooldown");
                    return;
                }
                // Teleports the requester to the accepting friend.
                teleportToPlayer(requester, sp);
                if (cfg().tpaCooldownSec() > 0) {
                    // The cooldown uses the requester's rank percentage, since the requester is
                    // the one moved.
                    reqEntry.tpaCdUntil = now + scaledCooldownMs(requester, cfg().tpaCooldownSec());
                    store.touch();
                }
                // Each side gets its own key: tp_ok for the requester and tpa_accepted for the
                // accepter.
                result(requester, true, "tp_ok");
                result(sp, true, "tpa_accepted");
                sendState(sp);
                sendState(requester);
            }
            case DECLINE -> {
                Map<UUID, Long> to = TPA.get(sp.getUUID());
                // Decline and cancel ignore expiry, and removing an absent entry changes nothing.
                if (to != null) to.remove(target);
                result(sp, true, "tpa_declined");
                sendState(sp);
                sendStateIfOnline(server, target);
            }
            case CANCEL -> {
                Map<UUID, Long> to = TPA.get(target);
                // Cancel removes the caller's own request from the target's inbox.
                if (to != null) to.remove(sp.getUUID());
                sendState(sp);
                sendStateIfOnline(server, target);
            }
            default -> { }
        }
    }

    /**
     * Moves who to dest's level, exact position and facing. No cooldown, friendship or mode checks
     * happen here; callers do them.
     */
    private static void teleportToPlayer(ServerPlayer who, ServerPlayer dest) {
        who.teleportTo((ServerLevel) dest.level(), dest.getX(), dest.getY(), dest.getZ(),
                dest.getYRot(), dest.getXRot());
    }

    // ---- groups ----

    public static void group(ServerPlayer sp, C2SGroup.Op op, UUID groupId,
                             UUID target, String name) {
        if (!gate(sp, cfg().moduleGroups())) return;
        MinecraftServer server = sp.server;
        PlayerStore store = PlayerStore.get(server);
        long now = System.currentTimeMillis();

        switch (op) {
            case CREATE -> {
                String raw = name == null ? "" : name.trim();
                if (!NAME_OK.matcher(raw).matches()) {
                    // Group names use the home name rule and report the same home_bad_name key.
                    result(sp, false, "home_bad_name");
                    return;
                }
                // The per-player limit counts only groups that player owns.
                if (store.ownedCount(sp.getUUID()) >= cfg().maxGroupsPerPlayer()) {
                    result(sp, false, "group_limit");
                    return;
                }
                // The existing group is looked up by the lowercased name, and a hit refuses
                // creation.
                if (store.groupByName(raw.toLowerCase()) != null) {
                    result(sp, false, "group_name_taken");
                    return;
                }
                store.createGroup(raw, sp.getUUID());
                result(sp, true, "group_created");
                sendState(sp);
            }
            case DISBAND -> {
                PlayerStore.Group g = store.group(groupId);
                if (g == null) {
                    result(sp, false, "group_not_found");
                    return;
                }
                if (!sp.getUUID().equals(g.owner)) {
                    result(sp, false, "no_permission");
                    return;
                }
                // Members are copied before removal so that former members can still be refreshed
                // afterwards.
                List<UUID> members = new ArrayList<>(g.members);
                store.removeGroup(g.id);
                result(sp, true, "group_disbanded");
                for (UUID m : members) sendStateIfOnline(server, m);
            }
            case INVITE -> {
                PlayerStore.Group g = store.group(groupId);
                if (g == null) {
                    result(sp, false, "group_not_found");
                    return;
                }
                if (!sp.getUUID().equals(g.owner)) {
                    result(sp, false, "no_permission");
                    return;
                }
                if (g.members.contains(target)) {
                    result(sp, false, "already_member");
                    return;
                }
                // Only the owner's friends who are online can be invited. The member limit counts
                // current members, not pending invites.
                if (!store.entryOf(sp.getUUID()).friends.contains(target)) {
                    result(sp, false, "not_friends");
                    return;
                }
                if (g.members.size() >= cfg().maxGroupMembers()) {
                    result(sp, false, "group_members_limit");
                    return;
                }
                ServerPlayer tp = server.getPlayerList().getPlayer(target);
                if (tp == null) {
                    result(sp, false, "offline");
                    return;
                }
                Long existing = g.invites.get(target);
                // A live invite is answered as success with no new nudge or expiry.
                if (existing != null && existing >= now) {
                    result(sp, true, "invited");
                    return;
                }
                if (!nudgeAllowed(sp)) return;
                g.invites.put(target, now + REQ_TTL_MS);
                store.touch();
                nudge(tp, "spixyadmin.msg.group_invite", sp.getGameProfile().getName(), g.name);
                result(sp, true, "invited");
                sendState(sp);
                sendState(tp);
            }
            case ACCEPT -> {
                PlayerStore.Group g = store.group(groupId);
                // A missing group is reported as an expired invite.
                if (g == null) {
                    result(sp, false, "invite_expired");
                    return;
                }
                // The invite is removed before the checks, so a refused accept still uses it up.
                Long exp = g.invites.remove(sp.getUUID());
                if (exp == null || exp < now) {
                    store.touch();
                    result(sp, false, "invite_expired");
                    return;
                }
                // The member limit is checked again here because several invites can be pending
                // and accepted one after another.
                if (g.members.size() >= cfg().maxGroupMembers()) {
                    store.touch();
                    result(sp, false, "group_members_limit");
                    return;
                }
                g.members.add(sp.getUUID());
                store.touch();
                result(sp, true, "group_joined");
                // Refreshes every member, the newcomer included.
                for (UUID m : g.members) sendStateIfOnline(server, m);
            }
            case DECLINE -> {
                PlayerStore.Group g = store.group(groupId);
                if (g != null && g.invites.remove(sp.getUUID()) != null) store.touch();
                // Declining sends no result packet, only the caller's refreshed state.
                sendState(sp);
            }
            case LEAVE -> {
                PlayerStore.Group g = store.group(groupId);
                if (g == null || !g.members.contains(sp.getUUID())) {
                    result(sp, false, "group_not_found");
                    return;
                }
                // The owner cannot leave and can end the group only through DISBAND.
                if (sp.getUUID().equals(g.owner)) {
                    result(sp, false, "group_owner_leave");
                    return;
                }
                g.members.remove(sp.getUUID());
                store.touch();
                result(sp, true, "left");
                sendState(sp);
                for (UUID m : g.members) sendStateIfOnline(server, m);
            }
            case KICK -> {
                PlayerStore.Group g = store.group(groupId);
                if (g == null) {
                    result(sp, false, "group_not_found");
                    return;
                }
                if (!sp.getUUID().equals(g.owner)) {
                    result(sp, false, "no_permission");
                    return;
                }
                // The owner cannot kick themselves, and a target who is not a member gives
                // group_not_found. The remove call both tests membership and performs the removal.
                if (sp.getUUID().equals(target) || !g.members.remove(target)) {
                    result(sp, false, "group_not_found");
                    return;
                }
                store.touch();
                result(sp, true, "kicked");
                ServerPlayer tp = server.getPlayerList().getPlayer(target);
                if (tp != null) nudge(tp, "spixyadmin.msg.group_kicked", g.name);
                sendState(sp);
                sendStateIfOnline(server, target);
                // The kicked player was refreshed above because they are no longer in members.
                for (UUID m : g.members) sendStateIfOnline(server, m);
            }
            default -> { }
        }
    }

    /** Drops all in-memory rows of a player on logout. */
    public static void onLogout(UUID who) {
        // Removes TPA requests addressed to the player, then in the loop below the requests the
        // player sent to others. Friend requests and group invites live in PlayerStore and are
        // left untouched.
        TPA.remove(who);
        for (Map<UUID, Long> m : TPA.values()) m.remove(who);
        LAST_REFRESH.remove(who);
        LAST_NUDGE_OP.remove(who);
    }
}
