package com.zalrono.admin.platform.stats;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.S2CPlayerStats;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.PlayerStore;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Player stats for the panel. Adds panel-specific bookkeeping on top of the vanilla stat
 * counters — first-seen and the kill streak — and turns it all into one wire object built
 * server-side.
 */
public final class StatsService {
    private StatsService() {
    }

    /** The stats object for {@code player}, ready for the wire. */
    public static S2CPlayerStats snapshotFor(ServerPlayer player) {
        final PlayerStore store = PlayerStore.get(player.server);
        final PlayerStore.PlayerEntry entry = store.entryOf(player.getUUID());
        return new S2CPlayerStats(
                stat(player, Stats.PLAYER_KILLS),
                stat(player, Stats.DEATHS),
                stat(player, Stats.MOB_KILLS),
                stat(player, Stats.PLAY_TIME) * 50L, // ticks to milliseconds
                entry.firstSeen,
                entry.streak,
                entry.bestStreak);
    }

    /** Send {@code player} their own stats if licensed and the stats module is on. */
    public static void push(ServerPlayer player) {
        if (!LicenseGate.isLicensed())
            return;
        if (!AdminServerState.config().moduleStats())
            return;
        Net.sendV4(player, snapshotFor(player));
    }

    /** A player logged in; stamp first-seen once. */
    public static void onLogin(ServerPlayer player) {
        if (!LicenseGate.isLicensed())
            return;
        final PlayerStore store = PlayerStore.get(player.server);
        final PlayerStore.PlayerEntry entry = store.entryOf(player.getUUID());
        // Zero means not yet stamped, so the first licensed login sets it and later logins leave
        // it alone.
        if (entry.firstSeen == 0L) {
            entry.firstSeen = System.currentTimeMillis();
            store.touch();
        }
    }

    /** A player died by anything at all; their streak is over. */
    public static void onAnyDeath(ServerPlayer player) {
        if (!LicenseGate.isLicensed())
            return;
        final PlayerStore store = PlayerStore.get(player.server);
        final PlayerStore.PlayerEntry entry = store.entryOf(player.getUUID());
        // The store is marked dirty only when the streak actually changes, so repeated deaths at
        // zero write nothing.
        if (entry.streak != 0) {
            entry.streak = 0;
            store.touch();
        }
        // Stats are pushed on every death, even when the streak was already zero.
        push(player);
    }

    /** {@code victim} is PvP-killed by {@code killer}; the killer's streak grows. */
    public static void onPvpDeath(ServerPlayer victim, ServerPlayer killer) {
        if (!LicenseGate.isLicensed())
            return;
        final PlayerStore store = PlayerStore.get(killer.server);
        final PlayerStore.PlayerEntry entry = store.entryOf(killer.getUUID());
        // The streak grows on every PvP kill; only a death of the killer resets it, through
        // onAnyDeath.
        entry.streak++;
        // bestStreak never decreases; it follows streak upward whenever the current run passes the
        // old best.
        if (entry.streak > entry.bestStreak)
            entry.bestStreak = entry.streak;
        store.touch();
        push(killer);
        // Rank updates are broadcast even when the stats module is off, since only push checks
        // that flag.
        RankService.broadcastUpsert(killer.server, killer, victim);
    }

    private static int stat(ServerPlayer player, ResourceLocation id) {
        try {
            return player.getStats().getValue(Stats.CUSTOM.get(id));
        } catch (Throwable t) {
            return 0; // never let one missing counter sink the whole snapshot
        }
    }
}
