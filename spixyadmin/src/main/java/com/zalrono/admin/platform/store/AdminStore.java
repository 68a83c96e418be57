/*
 * Keeps all persistent admin-panel state in a single SavedData stored in the overworld's data
 * storage: staff with capabilities, mutes and bans, a player registry, freeze anchors, staff
 * modes, the chat toggle, auto-clean and cleanup settings, and an activity log. Callers get the
 * one instance through get, which either creates an empty store or rebuilds it with load. Save
 * writes the same keys that load reads back. Each mutator calls setDirty when it changes
 * something, so the game writes the data at its next save. Expired mutes and bans are pruned
 * lazily when read, and the player registry and log are capped both on write and on load.
 */
package com.zalrono.admin.platform.store;

import com.zalrono.admin.core.cleanup.CleanupPolicy;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.core.perm.Caps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Wszystkie utrwalane dane panelu: kadra z uprawnieniami, mute/ban, registry
 * graczy, frozen/modes, auto-clean, dziennik aktywności. Rejestr jednego
 * SavedData w overworld's dataStorage — automatycznie per-world, w save'ie.
 *
 * Wszystkie mutatory oznaczają dirty.
 */
public final class AdminStore extends SavedData {

    /**
     * Key under which the data storage finds this store; renaming it makes existing saves load as
     * a new empty store.
     */
    public static final String NAME = "spixyadmin_data";

    /**
     * grantedBy may be null: save then omits the "By" tag and load restores null when that tag is
     * missing. Caps are persisted as their string keys and rebuilt through Caps.fromKeys.
     */
    public record StaffEntry(UUID id, String name, Set<Cap> caps, UUID grantedBy, String grantedByName, long grantedAt) { }

    /** Rekord gracza zobaczonego kiedykolwiek na serwerze. */
    public record PlayerRecord(UUID id, String name, long firstJoin, long lastJoin, long lastSeen,
                               long playMs, String ip, String dim, int x, int y, int z) { }

    /** Kotwica freeze. */
    public record Anchor(String dim, double x, double y, double z, float yRot, float xRot) { }

    /** Stan staff-mode dla jednego administratora. */
    public record StaffMode(boolean vanished, boolean spectating, int prevMode, String retDim, double rx, double ry, double rz) {
        /**
         * Both setMode and load drop idle modes, so the modes map only ever holds admins who are
         * vanished or spectating.
         */
        public boolean idle() { return !vanished && !spectating; }
    }

    /** Auto-clean: timer z countdownem luzu (w sekundach), co X minut. */
    public record AutoClean(boolean enabled, int intervalMin, int warnSec, boolean items, boolean mobs) {
        /**
         * Disabled, runs every 30 minutes with a 30-second warning, and clears items but not mobs.
         */
        public static final AutoClean DEFAULT = new AutoClean(false, 30, 30, true, false);
    }

    /** Wpis kary (mute lub ban). until = -1 → na zawsze. */
    public record Punishment(UUID id, String name, long until, String reason, String byName, long at) {
        /**
         * Expired once the wall-clock time reaches until. For example, until=1000 with now=1000
         * counts as expired, while until=-1 never expires.
         */
        public boolean expired(long now) { return until != -1L && until <= now; }
    }

    /**
     * The log keeps the 200 newest entries, and the registry keeps 500 players ranked by lastSeen.
     */
    public static final int LOG_CAP = 200;
    public static final int PLAYERS_CAP = 500;

    /**
     * Returns the instance already held by the overworld's storage, or builds one: the plain
     * constructor for a fresh world, or load for saved data, ignoring the lookup provider.
     */
    public static AdminStore get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(AdminStore::new, (t, p) -> load(t)), NAME);
    }

    /**
     * All maps are keyed by player UUID, and for staff, mutes, bans and players the key equals the
     * record's own id.
     */
    private final Map<UUID, StaffEntry> staff = new HashMap<>();
    private final Map<UUID, Punishment> mutes = new HashMap<>();
    private final Map<UUID, Punishment> bans = new HashMap<>();
    private final Map<UUID, PlayerRecord> players = new HashMap<>();
    private final Map<UUID, Anchor> frozen = new HashMap<>();
    private final Map<UUID, StaffMode> modes = new HashMap<>();
    /**
     * Newest entry at the head; log() and save both preserve this order.
     */
    private final Deque<LogEntry> log = new ArrayDeque<>();

    /**
     * Defaults to true, and load also treats a missing key as true.
     */
    private boolean globalChat = true;
    private AutoClean autoClean = AutoClean.DEFAULT;
    private CleanupPolicy cleanupPolicy = CleanupPolicy.DEFAULT;

    /** Wpis dziennika aktywności: kto / co / cel / szczegóły / kiedy. */
    public record LogEntry(long at, String whoName, String action, String target, String details) { }

    // ── Kadra ──────────────────────────────────────────────────────────────
    public StaffEntry staffOf(UUID id) { return staff.get(id); }
    public boolean isStaff(UUID id) { return staff.containsKey(id); }
    /**
     * Returns a copy sorted by grant time ascending, oldest grant first, so callers cannot modify
     * the map through it.
     */
    public List<StaffEntry> staff() {
        var out = new ArrayList<>(staff.values());
        out.sort(java.util.Comparator.comparingLong(StaffEntry::grantedAt));
        return out;
    }
    /**
     * Replaces any existing entry for the same id.
     */
    public void putStaff(StaffEntry e) { staff.put(e.id(), e); setDirty(); }
    public StaffEntry removeStaff(UUID id) {
        var r = staff.remove(id);
        if (r != null) setDirty();
        return r;
    }

    // ── Mute / Ban ─────────────────────────────────────────────────────────
    public Punishment muteOf(UUID id) { return active(mutes, id); }
    public Punishment banOf(UUID id) { return active(bans, id); }
    public List<Punishment> mutes() { return activeList(mutes); }
    public List<Punishment> bans() { return activeList(bans); }

    /**
     * Overwrites any existing mute or ban for the id. Unmute and unban mark dirty only if an entry
     * was actually removed.
     */
    public void mute(Punishment p) { mutes.put(p.id(), p); setDirty(); }
    public void unmute(UUID id) { if (mutes.remove(id) != null) setDirty(); }
    public void ban(Punishment p) { bans.put(p.id(), p); setDirty(); }
    public void unban(UUID id) { if (bans.remove(id) != null) setDirty(); }

    /** Zwraca aktywną karę; wygasłe czyści z mapy (lazy GC). */
    private Punishment active(Map<UUID, Punishment> m, UUID id) {
        // Uses the wall-clock time, so even a read such as muteOf can remove an entry and mark the
        // store dirty.
        var p = m.get(id);
        if (p == null) return null;
        if (p.expired(System.currentTimeMillis())) { m.remove(id); setDirty(); return null; }
        return p;
    }
    private List<Punishment> activeList(Map<UUID, Punishment> m) {
        // One timestamp is shared by all entries, so the whole pass uses the same cutoff. setDirty
        // is called only if removeIf removed something, and the result is a copy sorted by issue
        // time, newest first.
        long now = System.currentTimeMillis();
        if (m.values().removeIf(p -> p.expired(now))) setDirty();
        var out = new ArrayList<>(m.values());
        out.sort(java.util.Comparator.comparingLong(Punishment::at).reversed());
        return out;
    }

    // ── Czat ───────────────────────────────────────────────────────────────
    public boolean globalChat() { return globalChat; }
    /**
     * Marks dirty even when the value does not change.
     */
    public void setGlobalChat(boolean on) { globalChat = on; setDirty(); }

    // ── Gracze ─────────────────────────────────────────────────────────────
    public PlayerRecord player(UUID id) { return players.get(id); }
    /**
     * Copy sorted by lastSeen descending; putPlayer reuses this order to decide which records to
     * trim.
     */
    public List<PlayerRecord> players() {
        var out = new ArrayList<>(players.values());
        out.sort(java.util.Comparator.comparingLong(PlayerRecord::lastSeen).reversed());
        return out;
    }
    public void putPlayer(PlayerRecord r) {
        players.put(r.id(), r);
        // Trim — zostaw top PLAYERS_CAP po lastSeen; ucinamy ten co najdłużej bez wejścia.
        if (players.size() > PLAYERS_CAP) {
            // With 501 records after an insert, only index 500 (the oldest lastSeen) is removed.
            // The record just inserted is removed too if its lastSeen is the oldest.
            var sorted = players();
            for (int i = PLAYERS_CAP; i < sorted.size(); i++) players.remove(sorted.get(i).id());
        }
        setDirty();
    }
    /**
     * Returns null for players never recorded.
     */
    public String nameOf(UUID id) {
        var r = players.get(id); return r == null ? null : r.name();
    }

    // ── Freeze ─────────────────────────────────────────────────────────────
    public Anchor frozenAt(UUID id) { return frozen.get(id); }
    public boolean isFrozen(UUID id) { return frozen.containsKey(id); }
    public boolean anyFrozen() { return !frozen.isEmpty(); }
    /**
     * Copies the key set, so callers can unfreeze while iterating without touching the live map.
     */
    public Set<UUID> frozenIds() { return new HashSet<>(frozen.keySet()); }
    public void freeze(UUID id, Anchor a) { frozen.put(id, a); setDirty(); }
    public void unfreeze(UUID id) { if (frozen.remove(id) != null) setDirty(); }

    // ── Staff Mode ─────────────────────────────────────────────────────────
    public StaffMode mode(UUID id) { return modes.get(id); }
    public Set<UUID> modeIds() { return new HashSet<>(modes.keySet()); }
    /**
     * Null or an idle mode removes the entry; either way the store is marked dirty.
     */
    public void setMode(UUID id, StaffMode m) {
        if (m == null || m.idle()) modes.remove(id); else modes.put(id, m);
        setDirty();
    }
    /**
     * False when the admin has no stored mode.
     */
    public boolean isVanished(UUID id) { var m = modes.get(id); return m != null && m.vanished(); }

    // ── Auto-clean ─────────────────────────────────────────────────────────
    public AutoClean autoClean() { return autoClean; }
    /**
     * Stored as given: interval and warning are clamped only when loading.
     */
    public void setAutoClean(AutoClean a) { autoClean = a; setDirty(); }

    // ── Cleanup policy ─────────────────────────────────────────────────────
    public CleanupPolicy cleanupPolicy() { return cleanupPolicy; }
    public void setCleanupPolicy(CleanupPolicy p) { cleanupPolicy = p; setDirty(); }

    // ── Dziennik aktywności ────────────────────────────────────────────────
    public void log(String who, String action, String target, String details) {
        // Each field is cut to a fixed length (16, 32, 64 and 128 chars), and nulls become empty
        // strings. Adding the 201st entry drops the oldest from the tail.
        log.addFirst(new LogEntry(System.currentTimeMillis(),
                trunc(who, 16), trunc(action, 32), trunc(target, 64), trunc(details, 128)));
        while (log.size() > LOG_CAP) log.removeLast();
        setDirty();
    }
    public List<LogEntry> log() { return new ArrayList<>(log); } // newest first
    /**
     * Counts UTF-16 chars, so a cut can split a surrogate pair.
     */
    private static String trunc(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    // ── Serializacja ───────────────────────────────────────────────────────
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) { return save(tag); }
    /**
     * Key names must match those read in load; a renamed key falls back to defaults there.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.putBoolean("GlobalChat", globalChat);

        // Cleanup policy goes into its own compound, and load fills each field from DEFAULT when
        // its key is absent.
        var pol = new CompoundTag();
        pol.putInt("Speed", cleanupPolicy.speed());
        pol.putInt("MinAgeSec", cleanupPolicy.minAgeSec());
        pol.putBoolean("ProtectValuables", cleanupPolicy.protectValuables());
        tag.put("CleanupPolicy", pol);

        var staffList = new ListTag();
        for (StaffEntry s : staff.values()) {
            var t = new CompoundTag();
            t.putUUID("Id", s.id());
            t.putString("Name", s.name());
            var capsList = new ListTag();
            // Caps are stored as their string keys and read back as a list of string tags.
            for (Cap c : s.caps()) capsList.add(StringTag.valueOf(c.key()));
            t.put("Caps", capsList);
            if (s.grantedBy() != null) t.putUUID("By", s.grantedBy());
            t.putString("ByName", s.grantedByName());
            t.putLong("At", s.grantedAt());
            staffList.add(t);
        }
        tag.put("Staff", staffList);

        // Expired punishments not yet pruned by a read are written as well.
        tag.put("Mutes", writePunishments(mutes));
        tag.put("Bans", writePunishments(bans));

        var playerList = new ListTag();
        // Written in map order. The registry never exceeds PLAYERS_CAP, so load's cap does not cut
        // any saved entries.
        for (PlayerRecord p : players.values()) {
            var t = new CompoundTag();
            t.putUUID("Id", p.id()); t.putString("Name", p.name());
            t.putLong("First", p.firstJoin()); t.putLong("Join", p.lastJoin()); t.putLong("Seen", p.lastSeen());
            t.putLong("Play", p.playMs()); t.putString("Ip", p.ip()); t.putString("Dim", p.dim());
            t.putInt("X", p.x()); t.putInt("Y", p.y()); t.putInt("Z", p.z());
            playerList.add(t);
        }
        tag.put("Players", playerList);

        var frozenList = new ListTag();
        for (var e : frozen.entrySet()) {
            var t = new CompoundTag();
            t.putUUID("Id", e.getKey());
            var a = e.getValue();
            t.putString("Dim", a.dim()); t.putDouble("X", a.x()); t.putDouble("Y", a.y()); t.putDouble("Z", a.z());
            t.putFloat("Yaw", a.yRot()); t.putFloat("Pitch", a.xRot());
            frozenList.add(t);
        }
        tag.put("Frozen", frozenList);

        var modeList = new ListTag();
        for (var e : modes.entrySet()) {
            var t = new CompoundTag();
            t.putUUID("Id", e.getKey());
            var m = e.getValue();
            t.putBoolean("Vanish", m.vanished()); t.putBoolean("Spec", m.spectating());
            t.putInt("Prev", m.prevMode()); t.putString("Dim", m.retDim());
            t.putDouble("X", m.rx()); t.putDouble("Y", m.ry()); t.putDouble("Z", m.rz());
            modeList.add(t);
        }
        tag.put("Modes", modeList);

        var ac = new CompoundTag();
        ac.putBoolean("On", autoClean.enabled());
        ac.putInt("Every", autoClean.intervalMin());
        ac.putInt("Warn", autoClean.warnSec());
        ac.putBoolean("Items", autoClean.items());
        ac.putBoolean("Mobs", autoClean.mobs());
        tag.put("AutoClean", ac);

        var logList = new ListTag();
        // Iterates from head to tail, newest first; load appends with addLast, which keeps that
        // order.
        for (LogEntry e : log) {
            var t = new CompoundTag();
            t.putLong("At", e.at()); t.putString("Who", e.whoName());
            t.putString("Action", e.action()); t.putString("Target", e.target()); t.putString("Details", e.details());
            logList.add(t);
        }
        tag.put("Log", logList);

        return tag;
    }

    /**
     * Shared by mutes and bans, which use identical tag layouts.
     */
    private static ListTag writePunishments(Map<UUID, Punishment> m) {
        var list = new ListTag();
        for (Punishment p : m.values()) {
            var t = new CompoundTag();
            t.putUUID("Id", p.id()); t.putString("Name", p.name());
            t.putLong("Until", p.until()); t.putString("Reason", p.reason());
            t.putString("ByName", p.byName()); t.putLong("At", p.at());
            list.add(t);
        }
        return list;
    }

    /**
     * Each list entry is parsed in its own try, so a malformed entry is skipped without losing the
     * rest of that list.
     */
    public static AdminStore load(CompoundTag tag) {
        var s = new AdminStore();
        s.globalChat = !tag.contains("GlobalChat") || tag.getBoolean("GlobalChat");

        // Type 10 asks for compound tags and type 8 for string tags; a list stored with another
        // element type reads as empty.
        var staffList = tag.getList("Staff", 10);
        for (int i = 0; i < staffList.size(); i++) {
            try {
                var t = staffList.getCompound(i);
                var caps = new ArrayList<String>();
                var capsList = t.getList("Caps", 8);
                for (int j = 0; j < capsList.size(); j++) caps.add(capsList.getString(j));
                // A missing "By" tag restores a null grantor, mirroring save.
                var entry = new StaffEntry(t.getUUID("Id"), t.getString("Name"),
                        Caps.fromKeys(caps),
                        t.hasUUID("By") ? t.getUUID("By") : null, t.getString("ByName"), t.getLong("At"));
                s.staff.put(entry.id(), entry);
            } catch (Exception ignored) { }
        }
        readPunishments(tag.getList("Mutes", 10), s.mutes);
        readPunishments(tag.getList("Bans", 10), s.bans);

        var playerList = tag.getList("Players", 10);
        // Reads at most PLAYERS_CAP entries even if the tag holds more.
        for (int i = 0; i < playerList.size() && i < PLAYERS_CAP; i++) {
            try {
                var t = playerList.getCompound(i);
                var r = new PlayerRecord(t.getUUID("Id"), t.getString("Name"),
                        t.getLong("First"), t.getLong("Join"), t.getLong("Seen"),
                        t.getLong("Play"), t.getString("Ip"), t.getString("Dim"),
                        t.getInt("X"), t.getInt("Y"), t.getInt("Z"));
                s.players.put(r.id(), r);
            } catch (Exception ignored) { }
        }

        var frozenList = tag.getList("Frozen", 10);
        for (int i = 0; i < frozenList.size(); i++) {
            try {
                var t = frozenList.getCompound(i);
                s.frozen.put(t.getUUID("Id"), new Anchor(t.getString("Dim"),
                        t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"),
                        t.getFloat("Yaw"), t.getFloat("Pitch")));
            } catch (Exception ignored) { }
        }

        var modeList = tag.getList("Modes", 10);
        for (int i = 0; i < modeList.size(); i++) {
            try {
                var t = modeList.getCompound(i);
                var m = new StaffMode(t.getBoolean("Vanish"), t.getBoolean("Spec"),
                        t.getInt("Prev"), t.getString("Dim"),
                        t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
                // Idle modes are skipped, matching setMode's rule that the map holds only active
                // modes.
                if (!m.idle()) s.modes.put(t.getUUID("Id"), m);
            } catch (Exception ignored) { }
        }

        if (tag.contains("AutoClean")) {
            try {
                var t = tag.getCompound("AutoClean");
                // Clamps the interval to at least 1 minute and the warning to at least 0 seconds,
                // so a stored Every=0 loads as 1.
                s.autoClean = new AutoClean(t.getBoolean("On"),
                        Math.max(1, t.getInt("Every")), Math.max(0, t.getInt("Warn")),
                        t.getBoolean("Items"), t.getBoolean("Mobs"));
            } catch (Exception ignored) { }
        }

        // Cleanup policy — opcjonalny, fallback do DEFAULT.
        if (tag.contains("CleanupPolicy", 10)) {
            var t = tag.getCompound("CleanupPolicy");
            // Each field falls back separately: a missing Speed takes DEFAULT's speed, and
            // ProtectValuables counts as true when absent.
            s.cleanupPolicy = new CleanupPolicy(
                t.contains("Speed") ? t.getInt("Speed") : CleanupPolicy.DEFAULT.speed(),
                t.contains("MinAgeSec") ? t.getInt("MinAgeSec") : CleanupPolicy.DEFAULT.minAgeSec(),
                !t.contains("ProtectValuables") || t.getBoolean("ProtectValuables"));
        }

        var logList = tag.getList("Log", 10);
        // Stops at LOG_CAP entries. Because save writes newest first, any entries beyond the cap
        // are the oldest ones.
        for (int i = 0; i < logList.size() && i < LOG_CAP; i++) {
            try {
                var t = logList.getCompound(i);
                s.log.addLast(new LogEntry(t.getLong("At"), t.getString("Who"),
                        t.getString("Action"), t.getString("Target"), t.getString("Details")));
            } catch (Exception ignored) { }
        }
        return s;
    }

    /**
     * Expired entries are loaded as-is and removed later by active or activeList.
     */
    private static void readPunishments(net.minecraft.nbt.ListTag list, Map<UUID, Punishment> into) {
        for (int i = 0; i < list.size(); i++) {
            try {
                var t = list.getCompound(i);
                var p = new Punishment(t.getUUID("Id"), t.getString("Name"),
                        t.getLong("Until"), t.getString("Reason"),
                        t.getString("ByName"), t.getLong("At"));
                into.put(p.id(), p);
            } catch (Exception ignored) { }
        }
    }

}
