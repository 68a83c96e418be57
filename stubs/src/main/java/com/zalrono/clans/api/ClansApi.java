// Stand-in for the clans mod (outside program): only the members this mod calls.
package com.zalrono.clans.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Clans held per server: members, level, a bank with a ledger and a revision, and wars between
 * two clans. The admin mod reaches the admin members by reflection; foundClan and startWar are
 * what a player of the clans mod would do.
 */
public final class ClansApi {
    private ClansApi() {}

    public record AdminClanInfo(UUID id, String name, String tag, int color, int level, int members,
                                long balance, boolean atWar) {}

    public record ClanDetails(UUID id, String name, String tag, UUID owner, long bank, long revision,
                              int members, int territories, UUID activeWarId, String warState,
                              String warOutcome, List<String> issues) {}

    public record LedgerEntry(UUID transactionId, UUID actorId, String kind, String reason, long delta,
                              long before, long after, UUID requestId, long timestamp, UUID relatedId) {}

    public record MutationResult(String code, boolean success, long revision, long balance) {}

    private static final class Clan {
        final UUID id = UUID.randomUUID();
        final String name, tag;
        final int color;
        final UUID owner;
        final Set<UUID> members = new LinkedHashSet<>();
        final List<LedgerEntry> ledger = new ArrayList<>();
        int level = 1;
        long bank;
        /** Raised by every ledger row, so a stale expected revision is refused. */
        long revision;
        UUID activeWar, lastWar;

        Clan(String name, String tag, int color, UUID owner) {
            this.name = name; this.tag = tag; this.color = color; this.owner = owner;
        }
    }

    private static final class War {
        final UUID id = UUID.randomUUID();
        final UUID attacker, defender;
        boolean active = true;
        String outcome = "";

        War(UUID attacker, UUID defender) { this.attacker = attacker; this.defender = defender; }
    }

    private static final class Store {
        final Map<UUID, Clan> clans = new LinkedHashMap<>();
        final Map<UUID, War> wars = new HashMap<>();
        /** requestId -> result of the mutation it applied; a repeated request is answered "replayed". */
        final Map<UUID, MutationResult> applied = new HashMap<>();
    }

    /** Player wallets by player id. */
    private static final class Wallets extends SavedData {
        final Map<UUID, Long> balances = new HashMap<>();

        static Wallets load(CompoundTag tag) {
            Wallets w = new Wallets();
            for (String id : tag.getAllKeys()) w.balances.put(UUID.fromString(id), tag.getLong(id));
            return w;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            balances.forEach((id, balance) -> tag.putLong(id.toString(), balance));
            return tag;
        }
    }

    private static final Map<MinecraftServer, Store> STORES = new WeakHashMap<>();

    private static Store store(MinecraftServer server) {
        return STORES.computeIfAbsent(server, s -> new Store());
    }

    // ---- host input: what a player of the clans mod would do ----

    /**
     * Founds a clan led by owner with the given members (the owner is always one). Returns the
     * clan id, or null when the owner or a member already belongs to a clan.
     */
    public static synchronized UUID foundClan(MinecraftServer server, String name, String tag, int color,
                                              UUID owner, Collection<UUID> members) {
        Store s = store(server);
        Set<UUID> all = new LinkedHashSet<>();
        all.add(owner);
        all.addAll(members);
        for (UUID player : all) {
            if (find(s, player) != null) return null;
        }
        Clan clan = new Clan(name, tag, color, owner);
        clan.members.addAll(all);
        s.clans.put(clan.id, clan);
        return clan.id;
    }

    /**
     * Starts a war between two clans. Returns the war id, or null when a clan is unknown, both are
     * the same clan, or either is already at war.
     */
    public static synchronized UUID startWar(MinecraftServer server, UUID attackerClanId, UUID defenderClanId) {
        Store s = store(server);
        Clan a = s.clans.get(attackerClanId), d = s.clans.get(defenderClanId);
        if (a == null || d == null || a == d || a.activeWar != null || d.activeWar != null) return null;
        War war = new War(a.id, d.id);
        s.wars.put(war.id, war);
        a.activeWar = war.id;
        d.activeWar = war.id;
        return war.id;
    }

    // ---- members the admin mod calls ----

    public static synchronized List<AdminClanInfo> allClans(MinecraftServer server) {
        List<AdminClanInfo> out = new ArrayList<>();
        for (Clan c : store(server).clans.values()) out.add(info(c));
        return out;
    }

    /** The player's clan, or null when the player is in none. */
    public static synchronized AdminClanInfo clanOf(MinecraftServer server, UUID playerId) {
        Clan c = find(store(server), playerId);
        return c == null ? null : info(c);
    }

    public static synchronized boolean adminDisband(MinecraftServer server, UUID clanId) {
        Store s = store(server);
        Clan c = s.clans.get(clanId);
        if (c == null) return false;
        if (c.activeWar != null) end(s, s.wars.get(c.activeWar), "disbanded");
        s.clans.remove(clanId);
        return true;
    }

    public static synchronized boolean adminStopWar(MinecraftServer server, UUID clanId) {
        Store s = store(server);
        Clan c = s.clans.get(clanId);
        if (c == null || c.activeWar == null) return false;
        end(s, s.wars.get(c.activeWar), "stopped");
        return true;
    }

    public static synchronized boolean adminSetLevel(MinecraftServer server, UUID clanId, int level) {
        Clan c = store(server).clans.get(clanId);
        if (c == null || level < 1) return false;
        c.level = level;
        return true;
    }

    /** Credits a player's wallet, kept in the overworld's saved data. */
    public static synchronized boolean adminGiveMoney(MinecraftServer server, UUID playerId, long amount) {
        Wallets w = server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Wallets::new, (tag, registries) -> Wallets.load(tag)), "spixyclans_wallets");
        if (amount <= 0) return false;
        try {
            w.balances.merge(playerId, amount, Math::addExact);
        } catch (ArithmeticException e) {
            return false;
        }
        w.setDirty();
        return true;
    }

    public static synchronized ClanDetails getClanDetails(MinecraftServer server, UUID clanId) {
        Store s = store(server);
        Clan c = s.clans.get(clanId);
        if (c == null) return null;
        War last = c.lastWar == null ? null : s.wars.get(c.lastWar);
        String warState = c.activeWar != null ? "active" : last != null ? "ended" : "none";
        String outcome = c.activeWar == null && last != null ? last.outcome : "";
        // This stand-in holds no territory and keeps no inconsistent state, so it reports neither.
        return new ClanDetails(c.id, c.name, c.tag, c.owner, c.bank, c.revision, c.members.size(), 0,
                c.activeWar, warState, outcome, List.of());
    }

    /** Newest ledger rows first, at most limit of them; empty for an unknown clan. */
    public static synchronized List<LedgerEntry> getClanLedger(MinecraftServer server, UUID clanId, int limit) {
        Clan c = store(server).clans.get(clanId);
        List<LedgerEntry> out = new ArrayList<>();
        if (c == null) return out;
        for (int i = c.ledger.size() - 1; i >= 0 && out.size() < limit; i--) out.add(c.ledger.get(i));
        return out;
    }

    /**
     * Adds delta to the clan bank when expectedRevision is the bank's current revision, recording a
     * ledger row. A request id already applied is answered "replayed" with its first result.
     */
    public static synchronized MutationResult adminAdjustClanBank(MinecraftServer server, UUID clanId, long delta,
                                                                  UUID actorId, String reason, UUID requestId,
                                                                  long expectedRevision) {
        Store s = store(server);
        MutationResult replay = replay(s, requestId);
        if (replay != null) return replay;
        Clan c = s.clans.get(clanId);
        if (c == null) return new MutationResult("not_found", false, 0, 0);
        if (expectedRevision != c.revision) return new MutationResult("stale_revision", false, c.revision, c.bank);
        if (delta == 0) return new MutationResult("invalid_amount", false, c.revision, c.bank);
        long after;
        try {
            after = Math.addExact(c.bank, delta);
        } catch (ArithmeticException e) {
            return new MutationResult("invalid_amount", false, c.revision, c.bank);
        }
        if (after < 0) return new MutationResult("insufficient_funds", false, c.revision, c.bank);
        record(c, actorId, "admin_adjust", reason, delta, after, requestId, null);
        return applied(s, requestId, new MutationResult("applied", true, c.revision, c.bank));
    }

    /**
     * Cancels an active war when expectedRevision is the current revision of one of its two clans;
     * both clans get a ledger row pointing at the war. The answer carries that clan's revision and
     * bank.
     */
    public static synchronized MutationResult adminCancelWar(MinecraftServer server, UUID warId, UUID actorId,
                                                             String reason, UUID requestId, long expectedRevision) {
        Store s = store(server);
        MutationResult replay = replay(s, requestId);
        if (replay != null) return replay;
        War war = s.wars.get(warId);
        if (war == null) return new MutationResult("not_found", false, 0, 0);
        if (!war.active) return new MutationResult("war_not_active", false, 0, 0);
        Clan a = s.clans.get(war.attacker), d = s.clans.get(war.defender);
        Clan viewed = a != null && a.revision == expectedRevision ? a
                : d != null && d.revision == expectedRevision ? d : null;
        if (viewed == null) {
            Clan any = a != null ? a : d;
            return new MutationResult("stale_revision", false, any == null ? 0 : any.revision, any == null ? 0 : any.bank);
        }
        end(s, war, "cancelled");
        for (Clan c : new Clan[]{a, d}) {
            if (c != null) record(c, actorId, "war_cancel", reason, 0, c.bank, requestId, war.id);
        }
        return applied(s, requestId, new MutationResult("applied", true, viewed.revision, viewed.bank));
    }

    /** Whether the war is one the clan fights in, as attacker or defender. */
    public static synchronized boolean warBelongsToClan(MinecraftServer server, UUID warId, UUID clanId) {
        War war = store(server).wars.get(warId);
        return war != null && clanId != null && (clanId.equals(war.attacker) || clanId.equals(war.defender));
    }

    // ---- internals ----

    private static Clan find(Store s, UUID player) {
        for (Clan c : s.clans.values()) {
            if (c.members.contains(player)) return c;
        }
        return null;
    }

    private static AdminClanInfo info(Clan c) {
        return new AdminClanInfo(c.id, c.name, c.tag, c.color, c.level, c.members.size(), c.bank, c.activeWar != null);
    }

    private static void end(Store s, War war, String outcome) {
        if (war == null || !war.active) return;
        war.active = false;
        war.outcome = outcome;
        for (UUID id : new UUID[]{war.attacker, war.defender}) {
            Clan c = s.clans.get(id);
            if (c != null && war.id.equals(c.activeWar)) {
                c.activeWar = null;
                c.lastWar = war.id;
            }
        }
    }

    private static void record(Clan c, UUID actorId, String kind, String reason, long delta, long after,
                               UUID requestId, UUID relatedId) {
        long before = c.bank;
        c.bank = after;
        c.revision++;
        c.ledger.add(new LedgerEntry(UUID.randomUUID(), actorId, kind, reason == null ? "" : reason, delta,
                before, after, requestId, System.currentTimeMillis(), relatedId));
    }

    private static MutationResult replay(Store s, UUID requestId) {
        MutationResult first = requestId == null ? null : s.applied.get(requestId);
        return first == null ? null : new MutationResult("replayed", true, first.revision(), first.balance());
    }

    private static MutationResult applied(Store s, UUID requestId, MutationResult result) {
        if (requestId != null) s.applied.put(requestId, result);
        return result;
    }
}
