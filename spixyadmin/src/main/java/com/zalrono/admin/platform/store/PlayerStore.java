/*
 * Holds per-player state (homes, death point, friends, cooldowns, streaks, rank and kit grants)
 * and shared groups, rank definitions, reports, kits, announcements and order bookkeeping in one
 * SavedData object registered in the overworld's data storage. Callers get the shared instance
 * through get and use the accessors. Mutating methods call setDirty so the next world save writes
 * the store, and callers that edit returned objects in place must call touch. save converts
 * everything to NBT and prunes expired data on the way, while load rebuilds a fresh store,
 * clamping values and skipping elements that fail to read.
 */
package com.zalrono.admin.platform.store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;
import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Its collections are plain, unsynchronized maps and lists; only commit and rollback check that
 * they run on the server thread.
 */
public final class PlayerStore extends SavedData {

    /**
     * Key under which the store is registered in the overworld data storage, and the file name
     * stem commit uses, giving data/spixyadmin_player_data.dat under the world root.
     */
    public static final String NAME = "spixyadmin_player_data";

    public static final int MAX_FRIENDS = 64;
    public static final int MAX_PENDING_REQS = 16;

    public static final int NAME_MAX = 24;

    public static final int MAX_RANKS = 16;

    /**
     * Cap on stored reports: addReport evicts entries until at most this many remain after each
     * add.
     */
    public static final int MAX_REPORTS = 100;
    /**
     * 7 × 86,400,000 = 604,800,000 ms; reports() and save drop a resolved report once its
     * resolvedAt is older than now minus this span.
     */
    public static final long RESOLVED_TTL_MS = 7L * 86_400_000L; // řešené reporty se drží 7 dní

    public static final int MAX_KITS = 32;
    /**
     * load keeps at most this many non-empty stacks per kit, and any further stacks in the saved
     * list are ignored.
     */
    public static final int MAX_KIT_ITEMS = 45;

    public static final int MAX_ANNOUNCEMENTS = 20;

    /**
     * Saved under Name, Dim, X, Y, Z, Yaw and Pitch, with yRot written as Yaw and xRot as Pitch;
     * PlayerEntry.homes keys it by its lower-cased name after load.
     */
    public record Home(String name, String dim, double x, double y, double z, float yRot, float xRot) {}

    /**
     * at is stored under At; the whole death point is written only when the field is non-null.
     */
    public record DeathPoint(String dim, double x, double y, double z, long at) {}

    /**
     * One source per order id in PlayerEntry.rankSources; originalExpiry is saved as Exp and
     * createdAt as At, and removeRank deletes every source whose rankId matches the removed rank.
     */
    public record RankSource(String rankId, long originalExpiry, long createdAt, long appliedAt,
                              String by, boolean baseline) {}

    /**
     * Outcome recorded per order id; the receipt setter and load both produce a non-null reason,
     * so save can write it directly.
     */
    public record GrantReceipt(String status, String reason) {}

    /**
     * Last update notice shown to a recipient, keyed by the recipient's UUID as a string; day is
     * stored exactly as the caller passes it.
     */
    public record UpdateNotice(String version, long day) {}

    /**
     * Mutable per-player record, created on demand by entryOf and written by save only when
     * empty() is false, so an entry that is never filled leaves nothing on disk.
     */
    public static final class PlayerEntry {
        public final Map<String, Home> homes = new LinkedHashMap<>();
        public DeathPoint death;
        public final Set<UUID> friends = new HashSet<>();
        /**
         * Keys are the senders: outgoingRequestsFrom looks up a sender's UUID in every other
         * player's map. A request stays live while its expiry is not before the current
         * millisecond.
         */
        public final Map<UUID, Long> friendReqs = new HashMap<>(); // id -> vypršení
        /**
         * Absolute epoch-millisecond deadlines; save writes each one only while it still lies in
         * the future, so an expired cooldown reloads as 0.
         */
        public long homeCdUntil;
        public long tpaCdUntil;
        public long firstSeen;
        public int streak;
        public int bestStreak;
        public String rankId = "";  // prázdné = žádná hodnost
        public String rankBy = "";
        public long rankAt;
        public long rankExpiresAt;
        public final Map<String, Long> kitCdUntil = new HashMap<>(); // kit id -> konec cooldownu
        public final Set<String> ownedKits = new HashSet<>();
        /**
         * While false, save writes neither this flag nor rankSources, so sources held by an entry
         * whose flag is unset are not persisted.
         */
        public boolean rankSourcesInitialized;
        public final Map<String, RankSource> rankSources = new LinkedHashMap<>();
        /**
         * Same rule as for rank sources: the order-id-to-kit-id map is written only while this
         * flag is true.
         */
        public boolean kitSourcesInitialized;
        public final Map<String, String> kitSources = new LinkedHashMap<>();
        /**
         * Copied both when saved and when loaded, so the held tag never shares structure with the
         * NBT tree being written or read.
         */
        public CompoundTag pendingRestore;

        /**
         * Decides whether save skips the entry. rankBy, rankAt and rankExpiresAt are not checked
         * because they are written only together with a non-empty rankId, and cooldown fields
         * count even when already expired.
         */
        boolean empty() {
            return homes.isEmpty() && death == null && friends.isEmpty() && friendReqs.isEmpty()
                && homeCdUntil == 0 && tpaCdUntil == 0 && firstSeen == 0
                && streak == 0 && bestStreak == 0 && rankId.isEmpty()
                && kitCdUntil.isEmpty() && ownedKits.isEmpty()
                && !rankSourcesInitialized && !kitSourcesInitialized && pendingRestore == null;
        }
    }

    /**
     * Rank definition keyed by id; load clamps the numeric fields to the ranges noted beside them
     * and drops ranks with an empty name or an id outside [a-z0-9_]{1,16}.
     */
    public static final class Rank {
        public final String id;
        public String name = "";
        public int color = 0xFFB454;
        public String prefix = "";
        public int weight;
        public int bonusHomes;        // 0-7
        public int cdFactorPct = 100; // 25-100
        public int nameColor = -1;    // -1 = nenastaveno
        /**
         * Same convention as nameColor: save omits the value while it is negative, and load masks
         * it to 24 bits, so -1 only appears when the key is absent.
         */
        public int chatColor = -1;
        public String joinMsg = "";
        public String leaveMsg = "";
        /**
         * Bit set; load keeps only the lowest seven bits (mask 0x7F) and save omits it when zero.
         */
        public int cmdFlags;
        public boolean flyInClaim;
        public boolean keepInv;
        public boolean priorityJoin;
        public int xpMultPct = 100;   // 100-500
        public int dropMultPct = 100; // 100-300

        public Rank(String id) { this.id = id; }
    }

    /**
     * Player report; addReport takes ids from reportSeq, and load raises that counter to the
     * highest loaded id so new ids stay above every existing one.
     */
    public static final class Report {
        public final long id;
        public java.util.UUID reporterId;
        public String reporterName = "";
        public java.util.UUID targetId;
        public String targetName = "";
        /**
         * Clamped to 0-3 on load.
         */
        public byte reason;
        public String comment = "";
        public long createdAt;
        public byte status;          // 0 = otevřený
        public String resolvedBy = "";
        public long resolvedAt;

        public Report(long id) { this.id = id; }
    }

    /**
     * members keeps insertion order, so the owner added by createGroup stays first unless removed.
     */
    public static final class Group {
        public final UUID id;
        public String name;
        public UUID owner;
        public long createdAt;
        public final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        public final Map<UUID, Long> invites = new HashMap<>(); // uuid -> vypršení

        public Group(UUID id) {
            this.id = id;
        }
    }

    /**
     * Kit definition; items holds the stacks the kit contains, and empty stacks are skipped by
     * both save and load.
     */
    public static final class Kit {
        public final String id;
        public String name = "";
        public String icon = "minecraft:chest";
        public int cooldownSec;                 // 0 = bez cooldownu, max 604800 (= 7 dní)
        public boolean oneTime;
        /**
         * Clamped to 0-2 on load. allowedRanks holds rank ids and is written only when non-empty.
         */
        public byte accessMode;
        public final LinkedHashSet<String> allowedRanks = new LinkedHashSet<>();
        public final List<ItemStack> items = new ArrayList<>();
        public long updatedAt;

        public Kit(String id) {
            this.id = id;
        }
    }

    /**
     * id comes from nextAnnounceId; lastFiredAt is saved, so the firing interval carries across
     * restarts.
     */
    public static final class Announcement {
        public final long id;
        public byte type;
        public String text = "";
        public String subtitle = "";
        public int color = 0xFFB454;
        public boolean sound;
        public int bossbarSec = 10;  // 1-600
        public int intervalMin = 30; // 1-1440
        public boolean enabled = true;
        public long lastFiredAt;

        public Announcement(long id) {
            this.id = id;
        }
    }

    /**
     * Per-player entries in hash order, while the LinkedHashMaps below keep insertion order in
     * their saved lists.
     */
    private final Map<UUID, PlayerEntry> players = new HashMap<>();
    private final Map<UUID, Group> groups = new LinkedHashMap<>();
    private final Map<String, Rank> ranks = new LinkedHashMap<>();

    private final List<Report> reports = new ArrayList<>();
    /**
     * Last report id handed out; addReport pre-increments it, so the first report gets id 1.
     */
    private long reportSeq;

    private final Map<String, Kit> kits = new LinkedHashMap<>();

    private final List<Announcement> announcements = new ArrayList<>();
    /**
     * Last announcement id handed out; nextAnnounceId pre-increments it, so the first id is 1.
     */
    private long announceSeq;

    /**
     * Order id to grant outcome, in insertion order; save writes all of them and load skips
     * entries with a blank id.
     */
    private final Map<String, GrantReceipt> grantReceipts = new LinkedHashMap<>();
    private final Set<String> revokedOrders = new HashSet<>();

    /**
     * A plain set lookup; an order counts as revoked once revokeOrder was called for it and the
     * store was saved or is still in memory.
     */
    public boolean orderRevoked(String orderId) { return revokedOrders.contains(orderId); }

    /**
     * Adding an id already present leaves the set unchanged but still marks the store dirty.
     */
    public void revokeOrder(String orderId) {
        revokedOrders.add(orderId);
        setDirty();
    }

    private final Map<String, UpdateNotice> updateNotices = new HashMap<>(); // příjemce -> verze + den

    public UpdateNotice updateNotice(String uuid) { return updateNotices.get(uuid); }

    /**
     * Overwrites any earlier notice for the same recipient.
     */
    public void updateNotice(String uuid, String version, long day) {
        updateNotices.put(uuid, new UpdateNotice(version, day));
        setDirty();
    }

    public GrantReceipt receipt(String orderId) { return grantReceipts.get(orderId); }

    /**
     * Overwrites any receipt for the order; a null reason becomes an empty string so save can
     * write it as a string tag.
     */
    public void receipt(String orderId, String status, String reason) {
        grantReceipts.put(orderId, new GrantReceipt(status, reason == null ? "" : reason));
        setDirty();
    }

    // Okamžitý atomický zápis dat na disk; jen ze serverového vlákna.
    @SneakyThrows
    public void commit(MinecraftServer server) {
        // Lombok's SneakyThrows lets IOException from directory creation or writing escape
        // unchecked; on such a failure setDirty(false) is not reached and the store stays dirty
        // for the next regular save.
        if (!server.isSameThread()) throw new IllegalStateException("SavedData commit requires server thread");
        // The data directory under the world root, the same folder vanilla uses for SavedData
        // files, created if missing.
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data");
        Files.createDirectories(dir);
        Path target = dir.resolve(NAME + ".dat");
        // The envelope follows the vanilla SavedData file layout, payload under data with the
        // current game DataVersion beside it, so the normal loader can read the file back.
        CompoundTag envelope = new CompoundTag();
        envelope.put("data", save(new CompoundTag(), server.registryAccess()));
        envelope.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        AtomicNbt.write(envelope, target);
        // Cleared only after the write succeeded, so the next world save does not write the same
        // state again.
        setDirty(false);
    }

    // Nahradí data ve storage instancí načtenou ze snímku.
    public static void rollback(MinecraftServer server, CompoundTag snapshot) {
        // The snapshot goes through load, so it gets the same clamping and per-element skipping as
        // a file read.
        if (!server.isSameThread()) throw new IllegalStateException("SavedData rollback requires server thread");
        PlayerStore fresh = PlayerStore.load(snapshot, server.registryAccess());
        // Marked dirty so the next world save writes the restored state to disk.
        fresh.setDirty();
        // Replaces the registered instance; a reference obtained from get before this call still
        // points at the old store, so callers must call get again.
        server.overworld().getDataStorage().set(NAME, fresh);
    }

    public static PlayerStore get(MinecraftServer server) {
        // Returns the registered instance; on first access the factory's load reads an existing
        // saved file, or its constructor makes an empty store when there is none.
        return server.overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(PlayerStore::new, PlayerStore::load), NAME);
    }

    public PlayerEntry entryOf(UUID uuid) {
        // Creating the entry does not mark the store dirty; an entry that stays unfilled is
        // skipped by save anyway.
        PlayerEntry entry = players.computeIfAbsent(uuid, id -> new PlayerEntry());
        // Vypršené žádosti o přátelství se mažou při přístupu.
        if (entry.friendReqs.values().removeIf(v -> v < System.currentTimeMillis())) setDirty();
        return entry;
    }

    /**
     * Unlike entryOf, this neither creates an entry nor prunes expired requests; null means the
     * player has no entry yet.
     */
    public PlayerEntry peek(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * For callers that change a returned entry, rank, kit, group, report or announcement in place,
     * since those edits bypass setDirty.
     */
    public void touch() {
        setDirty();
    }

    /** Hráči, kterým {@code me} poslal dosud platnou žádost o přátelství. */
    public List<UUID> outgoingRequestsFrom(UUID me) {
        // Scans every entry for me among its incoming requests; a request expiring exactly at now
        // still counts, matching the pruning rule in entryOf.
        long now = System.currentTimeMillis();
        List<UUID> out = new ArrayList<>();
        for (var e : players.entrySet()) {
            Long exp = e.getValue().friendReqs.get(me);
            if (exp != null && exp >= now) out.add(e.getKey());
        }
        return out;
    }

    // ---- skupiny ----------------------------------------------------------

    public Group group(UUID id) {
        // Expired invites are removed on access as well as in save; the returned group is the live
        // object, so edits to it need touch.
        Group group = groups.get(id);
        if (group != null && group.invites.values().removeIf(v -> v < System.currentTimeMillis()))
            setDirty();
        return group;
    }

    public Group groupByName(String name) {
        // Compares the lower-cased stored name with the argument as given, so a match requires the
        // caller to pass a lower-case name; the first match in creation order wins.
        for (Group group : groups.values())
            if (group.name.toLowerCase().equals(name)) return group;
        return null;
    }

    public List<Group> groupsOf(UUID player) {
        List<Group> out = new ArrayList<>();
        // Linear scan over all groups in creation order.
        for (Group group : groups.values()) if (group.members.contains(player)) out.add(group);
        return out;
    }

    public List<Group> invitedTo(UUID player) {
        // Unlike group, this skips expired invites without removing them, counting an invite as
        // valid up to and including its expiry millisecond.
        long now = System.currentTimeMillis();
        List<Group> out = new ArrayList<>();
        for (Group group : groups.values()) {
            Long exp = group.invites.get(player);
            if (exp != null && exp >= now) out.add(group);
        }
        return out;
    }

    public int ownedCount(UUID playerId) {
        int n = 0;
        // owner is compared through playerId.equals, so a group whose owner is null is not
        // counted.
        for (Group group : groups.values()) if (playerId.equals(group.owner)) n++;
        return n;
    }

    public Group createGroup(String name, UUID owner) {
        // Random UUID as id; name is stored as passed, so matching it later through groupByName
        // depends on the caller's casing.
        Group group = new Group(UUID.randomUUID());
        group.name = name;
        group.owner = owner;
        group.createdAt = System.currentTimeMillis();
        // The owner is the first member, which also keeps the group from being discarded by load,
        // since load drops groups without members.
        group.members.add(owner);
        groups.put(group.id, group);
        setDirty();
        return group;
    }

    public void removeGroup(UUID groupId) {
        // An unknown id changes nothing and leaves the store clean.
        if (groups.remove(groupId) != null) setDirty();
    }

    // ---- hodnosti ---------------------------------------------------------

    public List<Rank> ranks() {
        // Returns a sorted copy; List.sort is stable, so ranks with equal weight keep their
        // insertion order.
        List<Rank> out = new ArrayList<>(ranks.values());
        out.sort((a, b) -> Integer.compare(b.weight, a.weight)); // sestupně podle váhy
        return out;
    }

    public Rank rank(String id) {
        // Null or empty ids return null, matching the empty rankId that marks a player without a
        // rank.
        return id == null || id.isEmpty() ? null : ranks.get(id);
    }

    public int rankCount() {
        return ranks.size();
    }

    /**
     * Replaces any rank with the same id; a LinkedHashMap keeps the replaced key in its original
     * position.
     */
    public void putRank(Rank r) {
        ranks.put(r.id, r);
        setDirty();
    }

    // Vrací hráče, kterým byla hodnost odebrána.
    public List<UUID> removeRank(String id) {
        // An unknown id returns an empty list and leaves the store clean.
        List<UUID> out = new ArrayList<>();
        if (ranks.remove(id) == null) return out;
        for (var e : players.entrySet()) {
            // Sources pointing at the rank are removed from every player, whether or not it is
            // their current rank.
            e.getValue().rankSources.values().removeIf(source -> id.equals(source.rankId()));
            // Only players whose current rank is this one get their rank fields reset and are
            // returned.
            if (!id.equals(e.getValue().rankId)) continue;
            e.getValue().rankId = "";
            e.getValue().rankBy = "";
            e.getValue().rankAt = 0;
            e.getValue().rankExpiresAt = 0;
            out.add(e.getKey());
        }
        // Reached only after the rank was removed, so the store is marked dirty even when nobody
        // held it.
        setDirty();
        return out;
    }

    public List<UUID> holdersOf(String rankId) {
        List<UUID> out = new ArrayList<>();
        // Checks only the current rankId; a player who holds the rank solely through rankSources
        // is not listed.
        for (var e : players.entrySet()) if (rankId.equals(e.getValue().rankId)) out.add(e.getKey());
        return out;
    }

    public Map<UUID, PlayerEntry> rankedPlayers() {
        Map<UUID, PlayerEntry> out = new LinkedHashMap<>();
        // The returned map is new, but its values are the live entries.
        for (var e : players.entrySet()) if (!e.getValue().rankId.isEmpty()) out.put(e.getKey(), e.getValue());
        return out;
    }

    // ---- kity -------------------------------------------------------------

    public List<Kit> kits() {
        // A new list, but the Kit objects in it are the stored ones.
        return new ArrayList<>(kits.values());
    }

    public Kit kit(String id) {
        // Null or empty ids return null instead of reaching the map.
        return id == null || id.isEmpty() ? null : kits.get(id);
    }

    public int kitCount() {
        return kits.size();
    }

    public void putKit(Kit kit) {
        // Replaces any kit with the same id in its original position.
        kits.put(kit.id, kit);
        setDirty();
    }

    // Odstraní kit i jeho stav u všech hráčů.
    public void removeKit(String id) {
        // An unknown id changes nothing and leaves the store clean.
        if (kits.remove(id) == null) return;
        // Ownership and cooldown for the id are cleared in every entry, so a later kit reusing the
        // id starts with no owners or cooldowns.
        for (PlayerEntry e : players.values()) {
            e.ownedKits.remove(id);
            e.kitCdUntil.remove(id);
        }
        setDirty();
    }

    // ---- oznámení ---------------------------------------------------------

    public List<Announcement> announcements() {
        // Returns the stored list itself; adding or removing through it changes the store directly
        // and needs touch to be saved.
        return announcements;
    }

    public Announcement announcement(long id) {
        // Linear search by id; null when no announcement has it.
        for (Announcement a : announcements) if (a.id == id) return a;
        return null;
    }

    public long nextAnnounceId() {
        // Does not mark the store dirty; if this increment is never saved, load still raises the
        // counter to at least the highest saved announcement id.
        return ++announceSeq;
    }

    public void addAnnouncement(Announcement a) {
        // Appends at the end, so announcements keep creation order in the saved list.
        announcements.add(a);
        setDirty();
    }

    public void removeAnnouncement(long id) {
        // Removes every announcement with the id and marks the store dirty only if at least one
        // was removed.
        if (announcements.removeIf(a -> a.id == id)) setDirty();
    }

    // ---- reporty ----------------------------------------------------------

    /** Přidá report; nad limitem vyřadí nejstarší vyřešený, jinak nejstarší vůbec. */
    public Report addReport(UUID reporterId, String reporterName, UUID targetId,
                            String targetName, byte reason, String comment) {
        // Pre-increment gives the new report the next free id.
        Report r = new Report(++reportSeq);
        r.reporterId = reporterId;
        r.reporterName = reporterName;
        r.targetId = targetId;
        r.targetName = targetName;
        r.reason = reason;
        r.comment = comment;
        r.createdAt = System.currentTimeMillis();
        reports.add(r);
        // Example: with 100 stored reports of which the third-oldest is the only resolved one,
        // adding one makes 101 and that resolved report goes; if all 101 are open, reports.get(0),
        // the oldest, goes instead. Any status other than 0 counts as resolved.
        while (reports.size() > MAX_REPORTS) {
            Report evict = null;
            for (Report x : reports) if (x.status != 0) { evict = x; break; }
            reports.remove(evict != null ? evict : reports.get(0));
        }
        setDirty();
        return r;
    }

    /** Reporty od nejnovějšího; prošlé vyřešené se předtím smažou. */
    public List<Report> reports() {
        // Example: with now = 1,000,000,000,000 the cutoff is 999,395,200,000, and a resolved
        // report with resolvedAt below that is deleted; a resolvedAt of 0 never triggers removal.
        long cutoff = System.currentTimeMillis() - RESOLVED_TTL_MS;
        if (reports.removeIf(x -> x.status != 0 && x.resolvedAt > 0 && x.resolvedAt < cutoff))
            setDirty();
        // A copy sorted newest first by createdAt; the Report objects are live, so changing a
        // status needs touch.
        List<Report> out = new ArrayList<>(reports);
        out.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return out;
    }

    public Report report(long id) {
        // Linear search by id; null when absent, for example after eviction or expiry.
        for (Report x : reports) if (x.id == id) return x;
        return null;
    }

    public boolean hasOpenReport(UUID reporter, UUID target) {
        // Only open reports with the same reporter and target count, so a resolved report does not
        // block a new one.
        for (Report x : reports) if (x.status == 0
            && reporter.equals(x.reporterId) && target.equals(x.targetId)) return true;
        return false;
    }

    public int openReportsCount() {
        int n = 0;
        // Counts only reports whose status is 0.
        for (Report x : reports) if (x.status == 0) n++;
        return n;
    }

    private static String clampStr(String s, int max) {
        // Returns at most max characters and turns null into an empty string; example: a
        // 70-character join message with max 64 keeps its first 64 characters.
        return s != null && s.length() > max ? s.substring(0, max) : (s == null ? "" : s);
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // One timestamp for the whole save, so every expiry check in this pass uses the same
        // instant.
        long now = System.currentTimeMillis();
        ListTag playerList = new ListTag();
        for (var e : players.entrySet()) {
            PlayerEntry entry = e.getValue();
            // Vypršené žádosti a cooldowny kitů se neukládají.
            entry.friendReqs.values().removeIf(v -> v < now);
            // These removals change the live maps, not only what gets written.
            entry.kitCdUntil.values().removeIf(v -> v < now);
            // Checked after pruning, so an entry that held only expired requests or kit cooldowns
            // is left out of the file.
            if (entry.empty()) continue;
            CompoundTag pt = new CompoundTag();
            pt.putUUID("Id", e.getKey());
            // Cooldowns that already ended are not written and reload as 0.
            if (entry.homeCdUntil > now) pt.putLong("HomeCd", entry.homeCdUntil);
            if (entry.tpaCdUntil > now) pt.putLong("TpaCd", entry.tpaCdUntil);
            if (entry.firstSeen != 0) pt.putLong("FirstSeen", entry.firstSeen);
            if (entry.streak != 0) pt.putInt("Streak", entry.streak);
            if (entry.bestStreak != 0) pt.putInt("BestStreak", entry.bestStreak);

            // The four rank fields are written only together and only while a rank is set.
            if (!entry.rankId.isEmpty()) {
                pt.putString("Rank", entry.rankId);
                pt.putString("RankBy", entry.rankBy);
                pt.putLong("RankAt", entry.rankAt);
                pt.putLong("RankExp", entry.rankExpiresAt);
            }

            ListTag homes = new ListTag();
            for (Home home : entry.homes.values()) {
                CompoundTag h = new CompoundTag();
                h.putString("Name", home.name());
                h.putString("Dim", home.dim());
                h.putDouble("X", home.x());
                h.putDouble("Y", home.y());
                h.putDouble("Z", home.z());
                h.putFloat("Yaw", home.yRot());
                h.putFloat("Pitch", home.xRot());
                homes.add(h);
            }
            // Empty lists are omitted; load reads a missing list as empty.
            if (!homes.isEmpty()) pt.put("Homes", homes);
            if (entry.death != null) {
                CompoundTag d = new CompoundTag();
                d.putString("Dim", entry.death.dim());
                d.putDouble("X", entry.death.x());
                d.putDouble("Y", entry.death.y());
                d.putDouble("Z", entry.death.z());
                d.putLong("At", entry.death.at());
                pt.put("Death", d);
            }
            ListTag friends = new ListTag();
            for (UUID f : entry.friends) {
                CompoundTag fr = new CompoundTag();
                fr.putUUID("Id", f);
                friends.add(fr);
            }
            if (!friends.isEmpty()) pt.put("Friends", friends);
            ListTag reqs = new ListTag();
            for (var req : entry.friendReqs.entrySet()) {
                CompoundTag rq = new CompoundTag();
                rq.putUUID("Id", req.getKey());
                rq.putLong("Exp", req.getValue());
                reqs.add(rq);
            }
            if (!reqs.isEmpty()) pt.put("Reqs", reqs);
            if (!entry.kitCdUntil.isEmpty()) {
                ListTag kcd = new ListTag();
                for (var c : entry.kitCdUntil.entrySet()) {
                    CompoundTag kc = new CompoundTag();
                    kc.putString("K", c.getKey());
                    kc.putLong("U", c.getValue());
                    kcd.add(kc);
                }
                pt.put("KitCd", kcd);
            }
            if (!entry.ownedKits.isEmpty()) {
                ListTag owned = new ListTag();
                for (String kid : entry.ownedKits) {
                    CompoundTag ok = new CompoundTag();
                    ok.putString("K", kid);
                    owned.add(ok);
                }
                pt.put("OwnedKits", owned);
            }
            // Rank sources are written only with the flag set, and load restores the flag from the
            // same key.
            if (entry.rankSourcesInitialized) {
                pt.putBoolean("RankSourcesInitialized", true);
                ListTag sources = new ListTag();
                entry.rankSources.forEach((order, source) -> {
                    CompoundTag s = new CompoundTag();
                    s.putString("Order", order);
                    s.putString("Rank", source.rankId());
                    s.putLong("Exp", source.originalExpiry());
                    s.putLong("At", source.createdAt());
                    s.putLong("AppliedAt", source.appliedAt());
                    s.putBoolean("Baseline", source.baseline());
                    s.putString("By", source.by());
                    sources.add(s);
                });
                pt.put("RankSources", sources);
            }
            if (entry.kitSourcesInitialized) {
                pt.putBoolean("KitSourcesInitialized", true);
                ListTag sources = new ListTag();
                entry.kitSources.forEach((order, kit) -> {
                    CompoundTag s = new CompoundTag();
                    s.putString("Order", order);
                    s.putString("Kit", kit);
                    sources.add(s);
                });
                pt.put("KitSources", sources);
            }
            if (entry.pendingRestore != null) {
                // A copy is written so the held tag is not shared with the output tree.
                pt.put("PendingRestore", entry.pendingRestore.copy());
            }
            playerList.add(pt);
        }
        tag.put("Players", playerList);
        // Every receipt is written; nothing prunes them by age.
        ListTag oldGrantReceipts = new ListTag();
        grantReceipts.forEach((order, receipt) -> {
            CompoundTag tag2 = new CompoundTag();
            tag2.putString("Id", order);
            tag2.putString("Status", receipt.status());
            tag2.putString("Reason", receipt.reason());
            oldGrantReceipts.add(tag2);
        });
        tag.put("GrantReceipts", oldGrantReceipts);
        ListTag revoked = new ListTag();
        for (String order : revokedOrders) {
            CompoundTag tag2 = new CompoundTag();
            tag2.putString("Order", order);
            revoked.add(tag2);
        }
        tag.put("RevokedOrders", revoked);
        ListTag notices = new ListTag();
        updateNotices.forEach((uuid, n) -> {
            CompoundTag nt = new CompoundTag();
            nt.putString("Recipient", uuid);
            nt.putString("Version", n.version());
            nt.putLong("Day", n.day());
            notices.add(nt);
        });
        tag.put("UpdateNotices", notices);

        ListTag groupList = new ListTag();
        for (Group group : groups.values()) {
            // Pruning here changes the live group, like the player pruning above.
            group.invites.values().removeIf(v -> v < now);
            CompoundTag gt = new CompoundTag();
            gt.putUUID("Id", group.id);
            gt.putString("Name", group.name);
            gt.putUUID("Owner", group.owner);
            gt.putLong("At", group.createdAt);
            ListTag members = new ListTag();
            for (UUID m : group.members) {
                CompoundTag mt = new CompoundTag();
                mt.putUUID("Id", m);
                members.add(mt);
            }
            // Members are always written, since load drops a group whose member list comes back
            // empty.
            gt.put("Members", members);
            ListTag invites = new ListTag();
            for (var inv : group.invites.entrySet()) {
                CompoundTag it = new CompoundTag();
                it.putUUID("Id", inv.getKey());
                it.putLong("Exp", inv.getValue());
                invites.add(it);
            }
            if (!invites.isEmpty()) gt.put("Invites", invites);
            groupList.add(gt);
        }
        tag.put("Groups", groupList);
        ListTag rankList = new ListTag();
        for (Rank r : ranks.values()) {
            CompoundTag rt = new CompoundTag();
            rt.putString("Id", r.id);
            rt.putString("Name", r.name);
            rt.putInt("Color", r.color);
            rt.putString("Prefix", r.prefix);
            rt.putInt("Weight", r.weight);
            rt.putInt("BonusHomes", r.bonusHomes);
            rt.putInt("CdPct", r.cdFactorPct);
            // Volitelné vlastnosti se zapisují jen když jsou nastavené.
            if (r.nameColor >= 0) rt.putInt("NameColor", r.nameColor);
            if (r.chatColor >= 0) rt.putInt("ChatColor", r.chatColor);
            if (!r.joinMsg.isEmpty()) rt.putString("JoinMsg", r.joinMsg);
            if (!r.leaveMsg.isEmpty()) rt.putString("LeaveMsg", r.leaveMsg);
            if (r.cmdFlags != 0) rt.putInt("CmdFlags", r.cmdFlags);
            if (r.flyInClaim) rt.putBoolean("FlyClaim", true);
            if (r.keepInv) rt.putBoolean("KeepInv", true);
            if (r.priorityJoin) rt.putBoolean("Priority", true);
            // Always written, so load's zero-means-default rule applies only to data that lacks
            // the key.
            rt.putInt("XpMult", r.xpMultPct);
            rt.putInt("DropMult", r.dropMultPct);
            rankList.add(rt);
        }
        tag.put("Ranks", rankList);

        // Prošlé vyřešené reporty se neukládají.
        long reportCutoff = now - RESOLVED_TTL_MS;
        ListTag reportList = new ListTag();
        for (Report r : reports) {
            // Same rule as reports(): resolved reports whose resolvedAt is older than seven days
            // are not written.
            if (r.status != 0 && r.resolvedAt > 0 && r.resolvedAt < reportCutoff) continue;
            CompoundTag rt = new CompoundTag();
            rt.putLong("Id", r.id);
            rt.putUUID("Reporter", r.reporterId);
            rt.putString("ReporterName", r.reporterName);
            rt.putUUID("Target", r.targetId);
            rt.putString("TargetName", r.targetName);
            rt.putByte("Reason", r.reason);
            rt.putString("Comment", r.comment);
            rt.putLong("At", r.createdAt);
            rt.putByte("Status", r.status);
            // Resolver name and time are written only for reports that are not open.
            if (r.status != 0) {
                rt.putString("By", r.resolvedBy);
                rt.putLong("ResolvedAt", r.resolvedAt);
            }
            reportList.add(rt);
        }
        tag.put("Reports", reportList);
        // The counter is saved on its own so ids keep rising after the reports holding the highest
        // ids were evicted or expired.
        tag.putLong("ReportSeq", reportSeq);

        ListTag kitList = new ListTag();
        for (Kit k : kits.values()) {
            CompoundTag kt = new CompoundTag();
            kt.putString("Id", k.id);
            kt.putString("Name", k.name);
            kt.putString("Icon", k.icon);
            kt.putInt("Cd", k.cooldownSec);
            if (k.oneTime) kt.putBoolean("One", true);
            kt.putByte("Access", k.accessMode);
            kt.putLong("Upd", k.updatedAt);
            if (!k.allowedRanks.isEmpty()) {
                ListTag ar = new ListTag();
                for (String rid : k.allowedRanks) {
                    CompoundTag rt2 = new CompoundTag();
                    rt2.putString("R", rid);
                    ar.add(rt2);
                }
                kt.put("Ranks", ar);
            }
            ListTag items = new ListTag();
            for (ItemStack stack : k.items) {
                // Null and empty stacks are skipped, so gaps in the item list are not written.
                if (stack == null || stack.isEmpty()) continue;
                // The provider supplies registry access for encoding the stack's item and
                // components.
                items.add(stack.save(provider));
            }
            if (!items.isEmpty()) kt.put("Items", items);
            kitList.add(kt);
        }
        tag.put("Kits", kitList);

        ListTag announceList = new ListTag();
        for (Announcement a : announcements) {
            CompoundTag at = new CompoundTag();
            at.putLong("Id", a.id);
            at.putByte("Type", a.type);
            at.putString("Text", a.text);
            if (!a.subtitle.isEmpty()) at.putString("Sub", a.subtitle);
            at.putInt("Color", a.color);
            if (a.sound) at.putBoolean("Snd", true);
            at.putInt("BbSec", a.bossbarSec);
            at.putInt("Interval", a.intervalMin);
            at.putBoolean("On", a.enabled);
            at.putLong("Last", a.lastFiredAt);
            announceList.add(at);
        }
        tag.put("Announces", announceList);
        // Saved separately so announcement ids keep rising after the highest ones were removed.
        tag.putLong("AnnounceSeq", announceSeq);
        return tag;
    }

    /**
     * Builds a new store from the tag; each player, group, rank, report, kit and announcement is
     * read inside its own try, so a read failure drops only that element.
     */
    public static PlayerStore load(CompoundTag nbt, HolderLookup.Provider provider) {
        PlayerStore data = new PlayerStore();
        ListTag playerList = nbt.getList("Players", 10);
        for (int i = 0; i < playerList.size(); i++) {
            try {
                CompoundTag pt = playerList.getCompound(i);
                PlayerEntry entry = new PlayerEntry();
                entry.homeCdUntil = pt.getLong("HomeCd");
                entry.tpaCdUntil = pt.getLong("TpaCd");
                entry.firstSeen = pt.getLong("FirstSeen");
                // Negative stored streaks are raised to 0.
                entry.streak = Math.max(0, pt.getInt("Streak"));
                entry.bestStreak = Math.max(0, pt.getInt("BestStreak"));
                entry.rankId = pt.getString("Rank");
                entry.rankBy = pt.getString("RankBy");
                entry.rankAt = pt.getLong("RankAt");
                entry.rankExpiresAt = pt.getLong("RankExp");
                entry.rankSourcesInitialized = pt.getBoolean("RankSourcesInitialized");
                ListTag oldRankSources = pt.getList("RankSources", 10);
                for (int j = 0; j < oldRankSources.size(); j++) {
                    CompoundTag s = oldRankSources.getCompound(j);
                    entry.rankSources.put(s.getString("Order"), new RankSource(
                        s.getString("Rank"), s.getLong("Exp"), s.getLong("At"),
                        s.getLong("AppliedAt"), s.getString("By"), s.getBoolean("Baseline")));
                }
                entry.kitSourcesInitialized = pt.getBoolean("KitSourcesInitialized");
                ListTag kitSources = pt.getList("KitSources", 10);
                for (int j = 0; j < kitSources.size(); j++) {
                    CompoundTag s = kitSources.getCompound(j);
                    entry.kitSources.put(s.getString("Order"), s.getString("Kit"));
                }
                // Copied so the entry does not share structure with the tag being read.
                if (pt.contains("PendingRestore", 10)) entry.pendingRestore = pt.getCompound("PendingRestore").copy();

                ListTag kcds = pt.getList("KitCd", 10);
                for (int j = 0; j < kcds.size(); j++) {
                    CompoundTag k = kcds.getCompound(j);
                    entry.kitCdUntil.put(k.getString("K"), k.getLong("U"));
                }
                ListTag owneds = pt.getList("OwnedKits", 10);
                for (int j = 0; j < owneds.size(); j++)
                    entry.ownedKits.add(owneds.getCompound(j).getString("K"));

                ListTag homes = pt.getList("Homes", 10);
                for (int j = 0; j < homes.size(); j++) {
                    CompoundTag h = homes.getCompound(j);
                    Home home = new Home(h.getString("Name"), h.getString("Dim"),
                        h.getDouble("X"), h.getDouble("Y"), h.getDouble("Z"),
                        h.getFloat("Yaw"), h.getFloat("Pitch"));
                    // Homes are keyed by lower-cased name and nameless ones are dropped; two homes
                    // differing only in case collapse into the later one.
                    if (!home.name().isEmpty()) entry.homes.put(home.name().toLowerCase(), home);
                }
                if (pt.contains("Death", 10)) {
                    CompoundTag d = pt.getCompound("Death");
                    entry.death = new DeathPoint(d.getString("Dim"), d.getDouble("X"),
                        d.getDouble("Y"), d.getDouble("Z"), d.getLong("At"));
                }
                ListTag friends = pt.getList("Friends", 10);
                for (int j = 0; j < friends.size(); j++)
                    entry.friends.add(friends.getCompound(j).getUUID("Id"));
                ListTag reqs = pt.getList("Reqs", 10);
                for (int j = 0; j < reqs.size(); j++) {
                    CompoundTag r = reqs.getCompound(j);
                    entry.friendReqs.put(r.getUUID("Id"), r.getLong("Exp"));
                }

                // Stored only after every field was read, so a failure anywhere above leaves no
                // half-built entry.
                data.players.put(pt.getUUID("Id"), entry);
            } catch (Exception ignored) {
                // One corrupt entry must not wipe the whole store.
            }
        }
        ListTag oldGrantReceipts = nbt.getList("GrantReceipts", 10);
        for (int i = 0; i < oldGrantReceipts.size(); i++) {
            CompoundTag tag = oldGrantReceipts.getCompound(i);
            // Receipts with a blank order id are skipped; a later duplicate id overwrites an
            // earlier one.
            if (!tag.getString("Id").isBlank())
                data.grantReceipts.put(tag.getString("Id"),
                    new GrantReceipt(tag.getString("Status"), tag.getString("Reason")));
        }
        ListTag revoked = nbt.getList("RevokedOrders", 10);
        for (int i = 0; i < revoked.size(); i++)
            data.revokedOrders.add(revoked.getCompound(i).getString("Order"));
        ListTag notices = nbt.getList("UpdateNotices", 10);
        for (int i = 0; i < notices.size(); i++) {
            CompoundTag t = notices.getCompound(i);
            // A later notice for the same recipient overwrites an earlier one.
            data.updateNotices.put(t.getString("Recipient"),
                new UpdateNotice(t.getString("Version"), t.getLong("Day")));
        }
        ListTag groupList = nbt.getList("Groups", 10);
        for (int i = 0; i < groupList.size(); i++) {
            try {
                CompoundTag gt = groupList.getCompound(i);
                Group group = new Group(gt.getUUID("Id"));
                group.name = gt.getString("Name");
                group.owner = gt.getUUID("Owner");
                group.createdAt = gt.getLong("At");
                ListTag members = gt.getList("Members", 10);
                for (int j = 0; j < members.size(); j++)
                    group.members.add(members.getCompound(j).getUUID("Id"));
                ListTag invites = gt.getList("Invites", 10);
                for (int j = 0; j < invites.size(); j++) {
                    CompoundTag it = invites.getCompound(j);
                    group.invites.put(it.getUUID("Id"), it.getLong("Exp"));
                }
                // Groups with an empty name or no members are discarded.
                if (!group.name.isEmpty() && !group.members.isEmpty()) data.groups.put(group.id, group);
            } catch (Exception ignored) {
            }
        }
        ListTag rankList = nbt.getList("Ranks", 10);
        for (int i = 0; i < rankList.size(); i++) {
            try {
                CompoundTag rt = rankList.getCompound(i);
                String id = rt.getString("Id");
                // Ids outside [a-z0-9_]{1,16} are skipped, since the pattern demands one to
                // sixteen lower-case letters, digits or underscores.
                if (!id.matches("[a-z0-9_]{1,16}")) continue;
                Rank r = new Rank(id);
                r.name = rt.getString("Name");
                r.color = rt.getInt("Color");
                r.prefix = rt.getString("Prefix");
                // Prefixes longer than eight characters are cut to their first eight.
                if (r.prefix.length() > 8) r.prefix = r.prefix.substring(0, 8);
                // Weight is clamped to 0-100, so a stored 250 loads as 100.
                r.weight = Math.max(0, Math.min(100, rt.getInt("Weight")));
                r.bonusHomes = Math.max(0, Math.min(7, rt.getInt("BonusHomes")));
                int storedCdPct = rt.getInt("CdPct");
                // A missing or zero CdPct becomes 100, otherwise it is clamped to 25-100; example:
                // a stored 10 loads as 25.
                r.cdFactorPct = storedCdPct == 0 ? 100 : Math.max(25, Math.min(100, storedCdPct));
                // Masking to 24 bits keeps loaded colors non-negative, so save writes them back
                // and -1 stays reserved for absent keys.
                r.nameColor = rt.contains("NameColor") ? rt.getInt("NameColor") & 0xFFFFFF : -1;
                r.chatColor = rt.contains("ChatColor") ? rt.getInt("ChatColor") & 0xFFFFFF : -1;
                r.joinMsg = clampStr(rt.getString("JoinMsg"), 64);
                r.leaveMsg = clampStr(rt.getString("LeaveMsg"), 64);
                // Only the lowest seven bits survive; a stored 0xFF loads as 0x7F.
                r.cmdFlags = rt.getInt("CmdFlags") & 0x7F;
                r.flyInClaim = rt.getBoolean("FlyClaim");
                r.keepInv = rt.getBoolean("KeepInv");
                r.priorityJoin = rt.getBoolean("Priority");
                int storedXpPct = rt.getInt("XpMult");
                // Zero or missing becomes 100, otherwise clamped to 100-500; example: 50 loads as
                // 100 and 900 as 500. DropMult below uses 100-300 the same way.
                r.xpMultPct = storedXpPct == 0 ? 100 : Math.max(100, Math.min(500, storedXpPct));
                int storedDropPct = rt.getInt("DropMult");
                r.dropMultPct = storedDropPct == 0 ? 100 : Math.max(100, Math.min(300, storedDropPct));
                // Ranks without a name are not kept.
                if (!r.name.isEmpty()) data.ranks.put(r.id, r);
            } catch (Exception ignored) {
            }
        }
        ListTag reportList = nbt.getList("Reports", 10);
        for (int i = 0; i < reportList.size(); i++) {
            try {
                CompoundTag rt = reportList.getCompound(i);
                Report r = new Report(rt.getLong("Id"));
                r.reporterId = rt.getUUID("Reporter");
                r.reporterName = rt.getString("ReporterName");
                r.targetId = rt.getUUID("Target");
                r.targetName = rt.getString("TargetName");
                // Reason and status are clamped into their allowed ranges; a stored status of 5
                // loads as 2.
                r.reason = (byte) Math.max(0, Math.min(3, rt.getByte("Reason")));
                r.comment = rt.getString("Comment");
                r.createdAt = rt.getLong("At");
                r.status = (byte) Math.max(0, Math.min(2, rt.getByte("Status")));
                r.resolvedBy = rt.getString("By");
                r.resolvedAt = rt.getLong("ResolvedAt");
                data.reports.add(r);
            } catch (Exception ignored) {
            }
        }
        // Čítač nesmí klesnout pod nejvyšší načtené ID.
        data.reportSeq = nbt.getLong("ReportSeq");
        // Example: stored ReportSeq 40 with a loaded report of id 57 gives 57, so the next
        // addReport issues 58.
        for (Report r : data.reports) data.reportSeq = Math.max(data.reportSeq, r.id);

        ListTag kitList = nbt.getList("Kits", 10);
        for (int i = 0; i < kitList.size(); i++) {
            try {
                CompoundTag kt = kitList.getCompound(i);
                String id = kt.getString("Id");
                // Same id pattern as ranks; kits with other ids are skipped.
                if (!id.matches("[a-z0-9_]{1,16}")) continue;
                Kit k = new Kit(id);
                k.name = clampStr(kt.getString("Name"), 24);
                k.icon = clampStr(kt.getString("Icon"), 64);
                // An empty or missing icon falls back to the chest item id.
                if (k.icon.isEmpty()) k.icon = "minecraft:chest";
                // Cooldown is clamped to 0-604800 seconds, so a stored 1,000,000 loads as 604800.
                k.cooldownSec = Math.max(0, Math.min(604800, kt.getInt("Cd")));
                k.oneTime = kt.getBoolean("One");
                k.accessMode = (byte) Math.max(0, Math.min(2, kt.getByte("Access")));
                k.updatedAt = kt.getLong("Upd");
                ListTag ar = kt.getList("Ranks", 10);
                for (int j = 0; j < ar.size(); j++) k.allowedRanks.add(ar.getCompound(j).getString("R"));
                ListTag items = kt.getList("Items", 10);
                // Stops once MAX_KIT_ITEMS stacks were kept; stacks that parse as empty are
                // skipped and do not count toward the cap.
                for (int j = 0; j < items.size() && k.items.size() < MAX_KIT_ITEMS; j++) {
                    ItemStack stack = ItemStack.parseOptional(provider, items.getCompound(j));
                    if (!stack.isEmpty()) k.items.add(stack);
                }
                // Kits without a name are not kept.
                if (!k.name.isEmpty()) data.kits.put(k.id, k);
            } catch (Exception ignored) {
            }
        }

        ListTag announceList = nbt.getList("Announces", 10);
        for (int i = 0; i < announceList.size(); i++) {
            try {
                CompoundTag at = announceList.getCompound(i);
                Announcement a = new Announcement(at.getLong("Id"));
                // Type is clamped to 0-3 and the text and subtitle are cut to 256 and 128
                // characters.
                a.type = (byte) Math.max(0, Math.min(3, at.getByte("Type")));
                a.text = clampStr(at.getString("Text"), 256);
                a.subtitle = clampStr(at.getString("Sub"), 128);
                a.color = at.getInt("Color") & 0xFFFFFF;
                a.sound = at.getBoolean("Snd");
                // A missing BbSec reads as 0 and clamps to 1; other values are held within 1-600.
                a.bossbarSec = Math.max(1, Math.min(600, at.getInt("BbSec")));
                int iv = at.getInt("Interval");
                // Zero or missing interval becomes 30 minutes, otherwise clamped to 1-1440.
                a.intervalMin = iv == 0 ? 30
                    : Math.max(1, Math.min(1440, iv));
                // Read directly from On, which save always writes.
                a.enabled = at.getBoolean("On");
                a.lastFiredAt = at.getLong("Last");
                if (!a.text.isEmpty()) // oznámení bez textu se zahodí
                    data.announcements.add(a);
            } catch (Exception ignored) {
            }
        }
        // Like reportSeq, the counter is raised to the highest loaded announcement id, so
        // nextAnnounceId never repeats an id that is still stored.
        data.announceSeq = nbt.getLong("AnnounceSeq");
        for (Announcement a : data.announcements)
            data.announceSeq = Math.max(data.announceSeq, a.id);

        return data;
    }
}
