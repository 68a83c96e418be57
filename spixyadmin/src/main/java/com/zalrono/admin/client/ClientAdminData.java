package com.zalrono.admin.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrono.admin.core.config.ClanMutationDraft;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.core.perm.Caps;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SHello;
import com.zalrono.admin.platform.net.packet.S2CAnnounceState;
import com.zalrono.admin.platform.net.packet.S2CClaimsAdminState;
import com.zalrono.admin.platform.net.packet.S2CClanDetails;
import com.zalrono.admin.platform.net.packet.S2CClanMutationResult;
import com.zalrono.admin.platform.net.packet.S2CClansAdminState;
import com.zalrono.admin.platform.net.packet.S2CConfigSaveResult;
import com.zalrono.admin.platform.net.packet.S2CHistory;
import com.zalrono.admin.platform.net.packet.S2CInventory;
import com.zalrono.admin.platform.net.packet.S2CKits;
import com.zalrono.admin.platform.net.packet.S2CLog;
import com.zalrono.admin.platform.net.packet.S2CMonitor;
import com.zalrono.admin.platform.net.packet.S2CNotifications;
import com.zalrono.admin.platform.net.packet.S2COptimization;
import com.zalrono.admin.platform.net.packet.S2CPanelState;
import com.zalrono.admin.platform.net.packet.S2CPerformance;
import com.zalrono.admin.platform.net.packet.S2CPlayers;
import com.zalrono.admin.platform.net.packet.S2CPlayersEx;
import com.zalrono.admin.platform.net.packet.S2CPunishments;
import com.zalrono.admin.platform.net.packet.S2CReports;
import com.zalrono.admin.platform.net.packet.S2CServerConfig;
import com.zalrono.admin.platform.net.packet.S2CStaffList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Клиентское состояние панели: полученные от сервера данные и кэш.
 * Списки подменяются целиком, а не мутируются на месте. {@link #revision}
 * растёт при обновлении данных, чтобы экраны могли заметить изменения.
 */
public final class ClientAdminData {

    /**
     * No instances are made; all state is static and shared by every caller.
     */
    private ClientAdminData() {}

    /** Поле конфигурации мода (парсится из config_schema). */
    public record Field(String key, String type, String label, JsonElement def, Double min, Double max,
                        List<String> options) {}

    /**
     * Built by onState: configVersion is 1 when config_version is absent, config is an empty
     * object when missing or not an object, and fields comes from parseFields.
     */
    public record Entry(String slug, String name, String version, boolean enabled, long configVersion,
                        JsonObject config, List<Field> fields) {}

    /**
     * onState assigns its freshly built ArrayList here directly rather than an immutable copy.
     */
    public static volatile List<Entry> mods = List.of();
    public static volatile String plan = "";
    /**
     * 0 when sub_until is absent or JSON null.
     */
    public static volatile long subUntil;
    /**
     * Stays true unless the server sends allow_edit explicitly; reset restores true.
     */
    public static volatile boolean allowEdit = true;
    /**
     * Local clock time in milliseconds of the last successfully parsed state, 0 after reset.
     */
    public static volatile long stateAt;
    public static volatile boolean lastResultOk;
    public static volatile String lastResultCode = "";
    public static volatile long lastResultAt;

    /**
     * Bumped by nearly every handler and by reset; a screen keeps the last value it saw and
     * redraws when this differs.
     */
    public static volatile int revision;

    /**
     * Changed only by reset, so a value captured before a disconnect no longer matches afterwards.
     */
    public static volatile int sessionRevision;

    /**
     * Moves independently of revision: onConfigSave bumps only this counter, and reset bumps it
     * too.
     */
    public static volatile int configSaveRevision;

    public static volatile S2CConfigSaveResult configSaveResult;

    /**
     * Set by onLicense and read through serverLicensed(); false after reset.
     */
    private static volatile boolean serverLicensed;

    /** Маска прав игрока и флагов версии сервера. */
    public static volatile int capsMask;
    /**
     * When true, canOpen and hasCap succeed regardless of capsMask.
     */
    public static volatile boolean isOp;

    public static volatile S2CPanelState panel;
    public static volatile List<S2CPlayers.Entry> players = List.of();
    public static volatile List<S2CStaffList.Entry> staffList = List.of();
    public static volatile List<S2CPunishments.Entry> muteList = List.of();
    public static volatile List<S2CPunishments.Entry> banList = List.of();
    public static volatile List<S2CLog.Entry> logEntries = List.of();
    public static volatile boolean claimsBypass;
    public static volatile boolean claimsRename;
    public static volatile boolean claimsResize;
    public static volatile List<S2CClaimsAdminState.Entry> claims = List.of();
    public static volatile List<S2CClansAdminState.Entry> clans = List.of();
    public static volatile boolean clanDetailsTool;
    public static volatile boolean clanBankTool;
    public static volatile boolean clanCancelWarTool;
    /**
     * Plain HashMap, not volatile, keyed by clan id; onClanDetails clears it entirely once it
     * holds 300 clans and a new clan arrives.
     */
    private static final java.util.Map<UUID, S2CClanDetails> clanDetails = new java.util.HashMap<>();
    /**
     * Drafts are created only by clanDraft; onClanMutation ignores results for clans with no draft
     * here.
     */
    private static final java.util.Map<UUID, ClanMutationDraft> clanDrafts = new java.util.HashMap<>();
    public static volatile S2CClanMutationResult lastClanMutation;
    /**
     * Counts only mutation results accepted by a draft, so a screen can detect a new outcome even
     * when it equals the previous one.
     */
    public static volatile long clanMutationCount;

    /** Мод сервера и его протокол. */
    public static volatile String serverMod = "";
    /**
     * Stays 0 until onServerInfo, so serverV6 is false before then.
     */
    public static volatile int serverProtocol;
    /** Отправили ли мы C2SHello в этой сессии. */
    private static volatile boolean helloSent;
    /** Расширенные данные игроков по uuid. */
    public static volatile java.util.Map<UUID, S2CPlayersEx.Entry> playersEx = java.util.Map.of();
    public static volatile List<S2CHistory.Row> history = List.of();
    public static volatile S2CMonitor monitor;
    public static volatile S2CInventory inventory;
    public static volatile List<S2CNotifications.Note> notes = List.of();
    /**
     * Highest notification id treated as read; unreadNotes compares against it.
     */
    public static volatile long notesSeenId;
    public static volatile S2CServerConfig serverConfig;
    public static volatile S2CPerformance performance;
    public static volatile S2COptimization optimization;
    public static volatile List<String> consoleLines = List.of();
    public static volatile List<S2CReports.ReportDto> reports = List.of();
    public static volatile List<S2CKits.KitDto> adminKits = List.of();
    public static volatile List<S2CAnnounceState.ScheduleDto> announceState = List.of();

    /** Панель доступна OP или при наличии хотя бы одного права. */
    public static boolean canOpen() {
        // OP alone is enough; otherwise the value Caps.capsOnly derives from capsMask must be
        // non-zero.
        return isOp || Caps.capsOnly(capsMask) != 0;
    }

    /** Право доступно (для OP — всегда). */
    public static boolean hasCap(Cap cap) {
        return isOp || Caps.has(capsMask, cap);
    }

    /** Сервер поддерживает версию 2+ (флаг в capsMask). */
    public static boolean serverV2() {
        // The V2 to V5 checks read flag bits from capsMask, so all are false until onCaps runs and
        // again after reset.
        return (capsMask & Caps.FLAG_V2) != 0;
    }

    /** Сервер поддерживает версию 3+ (флаг в capsMask). */
    public static boolean serverV3() {
        return (capsMask & Caps.FLAG_V3) != 0;
    }

    /** Сервер поддерживает версию 4+ (флаг в capsMask). */
    public static boolean serverV4() {
        return (capsMask & Caps.FLAG_V4) != 0;
    }

    /** Сервер поддерживает версию 5+ (флаг в capsMask). */
    public static boolean serverV5() {
        return (capsMask & Caps.FLAG_V5) != 0;
    }

    /** Сервер — протокол 6+. */
    public static boolean serverV6() {
        // Unlike the flag checks, this compares the protocol number delivered by onServerInfo.
        return serverProtocol >= 6;
    }

    // ----------------- приём пакетов -----------------

    public static void onCaps(int caps, boolean op) {
        // revision is bumped before the handshake check, so screens see the new rights whether or
        // not a hello is sent.
        capsMask = caps;
        isOp = op;
        revision++;
        // Рукопожатие отправляется один раз за сессию, если сервер поддерживает v2/v3.
        if ((serverV2() || serverV3()) && !helloSent) {
            // The flag is set before sending, so a repeated onCaps in the same session does not
            // resend; reset clears it for the next session.
            helloSent = true;
            Net.toServer(new C2SHello(ClientProto.PROTOCOL));
        }
    }

    public static void onServerInfo(String mod, int protocol) {
        // A null mod name is stored as an empty string, so readers need no null check.
        serverMod = mod == null ? "" : mod;
        serverProtocol = protocol;
        // Hands off to ClientSupport only for protocol 6 or higher, the same threshold serverV6
        // uses.
        if (protocol >= 6) com.zalrono.admin.client.support.ClientSupport.maybePresent();
        revision++;
    }

    public static void onPlayersEx(List<S2CPlayersEx.Entry> list) {
        // Capacity is twice the entry count with a floor of 4, for example 10 entries give 20;
        // with duplicate ids the later entry wins. Map.copyOf rejects null keys and values, so a
        // null id throws before playersEx or revision change.
        java.util.Map<UUID, S2CPlayersEx.Entry> m = new java.util.HashMap<>(Math.max(4, list.size() * 2));
        for (S2CPlayersEx.Entry e : list) m.put(e.id(), e);
        playersEx = java.util.Map.copyOf(m);
        revision++;
    }

    public static S2CPlayersEx.Entry exOf(UUID id) {
        // Returns null for a player the last list did not include.
        return playersEx.get(id);
    }

    public static void onHistory(List<S2CHistory.Row> list) {
        // List.copyOf rejects a null list or null elements, so in that case the handler throws and
        // both history and revision stay as they were.
        history = List.copyOf(list);
        revision++;
    }

    public static void onMonitor(S2CMonitor m) {
        monitor = m;
        revision++;
    }

    public static void onInventory(S2CInventory inv) {
        inventory = inv;
        revision++;
    }

    public static void onNotifications(List<S2CNotifications.Note> list) {
        notes = List.copyOf(list);
        revision++;
    }

    /** Новое уведомление — в начало списка, не более 40 записей. */
    public static void onNotify(S2CNotifications.Note note) {
        // The new note goes first and the oldest fall off the tail: 40 stored notes plus one give
        // 41, so the last one is dropped.
        List<S2CNotifications.Note> next = new java.util.ArrayList<>(notes.size() + 1);
        next.add(note);
        next.addAll(notes);
        while (next.size() > 40) next.remove(next.size() - 1);
        notes = List.copyOf(next);
        revision++;
    }

    /** Непрочитанные: id > последнего просмотренного. */
    public static int unreadNotes() {
        int n = 0;
        // Counts notes newer than the seen marker, for example seen id 5 and ids 7, 6, 5 give 2.
        for (S2CNotifications.Note note : notes) if (note.id() > notesSeenId) n++;
        return n;
    }

    public static void markNotesSeen() {
        // Starts from the current marker, so it never moves backward even when the list is empty
        // or holds only older ids.
        long top = notesSeenId;
        for (S2CNotifications.Note note : notes) top = Math.max(top, note.id());
        notesSeenId = top;
    }

    public static void onServerConfig(S2CServerConfig cfg) {
        serverConfig = cfg;
        revision++;
    }

    /** Консоль хранит последние 120 строк. */
    public static void onConsole(String command, List<String> lines) {
        // Echoes the command with a "> " prefix, skips null or blank output lines, then trims from
        // the front: 118 stored lines plus the command and 3 output lines make 122, so the first 2
        // are removed.
        List<String> next = new java.util.ArrayList<>(consoleLines);
        next.add("> " + command);
        for (String l : lines) if (l != null && !l.isBlank()) next.add(l);
        while (next.size() > 120) next.remove(0);
        consoleLines = List.copyOf(next);
        revision++;
    }

    public static void onReports(List<S2CReports.ReportDto> list) {
        // Unlike most handlers, reports, kits and announces treat a null list as empty instead of
        // throwing.
        reports = list == null ? List.of() : List.copyOf(list);
        revision++;
    }

    public static void setKits(List<S2CKits.KitDto> list) {
        adminKits = list == null ? List.of() : List.copyOf(list);
        revision++;
    }

    /**
     * Returns the stored immutable list itself; callers cannot modify it.
     */
    public static java.util.List<S2CKits.KitDto> kits() { return adminKits; }

    public static void setAnnounces(List<S2CAnnounceState.ScheduleDto> list) {
        announceState = list == null ? List.of() : List.copyOf(list);
        revision++;
    }

    public static java.util.List<S2CAnnounceState.ScheduleDto> announces() { return announceState; }

    public static void onPanelState(S2CPanelState s) {
        panel = s;
        revision++;
    }

    public static void onPlayers(List<S2CPlayers.Entry> list) {
        players = List.copyOf(list);
        revision++;
    }

    public static void onStaff(List<S2CStaffList.Entry> list) {
        staffList = List.copyOf(list);
        revision++;
    }

    public static void onPunishments(List<S2CPunishments.Entry> m, List<S2CPunishments.Entry> b) {
        // Both lists are replaced together under a single revision bump.
        muteList = List.copyOf(m);
        banList = List.copyOf(b);
        revision++;
    }

    public static void onLog(List<S2CLog.Entry> list) {
        logEntries = List.copyOf(list);
        revision++;
    }

    public static void onClaims(boolean bypass, List<S2CClaimsAdminState.Entry> list) {
        claimsBypass = bypass;
        claims = List.copyOf(list);
        revision++;
    }

    public static void onClans(List<S2CClansAdminState.Entry> list) {
        clans = List.copyOf(list);
        revision++;
    }

    /**
     * Returns null when the clan has no cached details or the cache was cleared.
     */
    public static S2CClanDetails clanDetails(UUID clanId) { return clanDetails.get(clanId); }
    /**
     * Creates and stores an empty draft on first access, so a later mutation result for that clan
     * finds it.
     */
    public static ClanMutationDraft clanDraft(UUID clanId) { return clanDrafts.computeIfAbsent(clanId, key -> new ClanMutationDraft()); }
    public static void onClanDetails(S2CClanDetails details) {
        // Drops an older response only when both it and the cached one have no error: cached
        // revision 5 with incoming 3 is ignored, but an incoming 3 carrying an error, or an equal
        // revision, replaces the entry.
        S2CClanDetails last = clanDetails.get(details.clanId());
        if (last != null && details.error().isEmpty() && last.error().isEmpty()
                && last.revision() > details.revision()) return;
        // Only a clan not yet cached can trigger the clear, so updates to known clans never empty
        // the map.
        if (clanDetails.size() >= 300 && !clanDetails.containsKey(details.clanId())) clanDetails.clear();
        clanDetails.put(details.clanId(), details); revision++;
    }
    public static void onClanMutation(S2CClanMutationResult result) {
        ClanMutationDraft draft = clanDrafts.get(result.clanId());
        if (draft == null) return;
        // Chooses complete when the code is not delivery_unknown and either the call succeeded or
        // the draft has no uncertain outcome; otherwise uncertain. For example, a success coded
        // delivery_unknown, or a failure while the draft is uncertain, goes to uncertain.
        boolean accepted = !"delivery_unknown".equals(result.code()) && (result.success() || !draft.uncertainOutcome())
                ? draft.complete(result.clanId(), result.requestId())
                : draft.uncertain(result.clanId(), result.requestId());
        // If the draft reports the result as not accepted, nothing is recorded and revision stays
        // the same.
        if (!accepted) return;
        lastClanMutation = result; clanMutationCount++; revision++;
    }

    /** Статус лицензии сервера. */
    public static void onLicense(boolean unlocked) {
        serverLicensed = unlocked;
        revision++;
    }

    public static boolean serverLicensed() {
        return serverLicensed;
    }

    public static void onState(String json) {
        try {
            // Any exception, whether malformed JSON, a non-object root or a wrongly typed value,
            // is reported as bad_state. Fields are assigned in order, so a failure at sub_until or
            // allow_edit leaves mods and plan already replaced.
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // A missing or false ok flag reports the server's error text, or "error" if there is
            // none, and leaves the stored state unchanged.
            if (!o.has("ok") || !o.get("ok").getAsBoolean()) {
                onResult(false, o.has("error") ? o.get("error").getAsString() : "error");
                return;
            }

            List<Entry> list = new ArrayList<>();
            if (o.has("mods") && o.get("mods").isJsonArray()) {
                for (JsonElement el : o.getAsJsonArray("mods")) {
                    JsonObject m = el.getAsJsonObject();
                    JsonObject config = m.has("config") && m.get("config").isJsonObject()
                            ? m.getAsJsonObject("config") : new JsonObject();
                    // enabled defaults to false when absent; a missing config_schema passes null,
                    // which parseFields turns into an empty list.
                    list.add(new Entry(str(m, "slug"), str(m, "name"), str(m, "version"),
                            m.has("enabled") && m.get("enabled").getAsBoolean(),
                            m.has("config_version") ? m.get("config_version").getAsLong() : 1L,
                            config, parseFields(m.get("config_schema"))));
                }
            }
            mods = list;
            plan = str(o, "plan");
            subUntil = o.has("sub_until") && !o.get("sub_until").isJsonNull()
                    ? o.get("sub_until").getAsLong() : 0L;
            allowEdit = !o.has("allow_edit") || o.get("allow_edit").getAsBoolean();
            // Uses the local clock, not a server time.
            stateAt = System.currentTimeMillis();
            revision++;
        } catch (Exception e) {
            onResult(false, "bad_state");
        }
    }

    /**
     * Returns an empty list when the schema is absent, not an object or has no fields array.
     * Because fields are appended as they are parsed, a bad entry ends parsing but keeps earlier
     * ones: a non-numeric min on the third field returns the first two.
     */
    private static List<Field> parseFields(JsonElement schema) {
        List<Field> out = new ArrayList<>();
        try {
            if (schema == null || !schema.isJsonObject()) return out;
            JsonElement fieldsEl = schema.getAsJsonObject().get("fields");
            if (fieldsEl == null || !fieldsEl.isJsonArray()) return out;
            for (JsonElement fe : fieldsEl.getAsJsonArray()) {
                JsonObject fo = fe.getAsJsonObject();
                List<String> opts = new ArrayList<>();
                if (fo.has("options") && fo.get("options").isJsonArray())
                    for (JsonElement oe : fo.getAsJsonArray("options")) opts.add(oe.getAsString());
                out.add(new Field(str(fo, "key"), str(fo, "type"), str(fo, "label"),
                        fo.get("default"),
                        fo.has("min") ? fo.get("min").getAsDouble() : null,
                        fo.has("max") ? fo.get("max").getAsDouble() : null, opts));
            }
        } catch (Exception ignored) {
            // битая схема не должна ронять экран
        }
        return out;
    }

    /**
     * A null code is stored as an empty string; the time is taken from the local clock.
     */
    public static void onResult(boolean ok, String code) {
        lastResultOk = ok;
        lastResultCode = code == null ? "" : code;
        lastResultAt = System.currentTimeMillis();
        revision++;
    }

    public static void onConfigSave(S2CConfigSaveResult result) {
        // revision is not bumped, so only screens watching configSaveRevision notice a save
        // result.
        configSaveResult = result;
        configSaveRevision++;
    }

    /** Сброс всего состояния при выходе с сервера. */
    public static void reset() {
        // sessionRevision moves first; the rest returns each field to its initial value, so the
        // next onCaps sends the hello again and every notification counts as unread.
        sessionRevision++;
        configSaveResult = null;
        configSaveRevision++;
        mods = List.of();
        plan = "";
        subUntil = 0;
        allowEdit = true;
        stateAt = 0;
        lastResultCode = "";
        lastResultAt = 0;
        serverLicensed = false;
        capsMask = 0;
        isOp = false;
        panel = null;
        players = List.of();
        staffList = List.of();
        muteList = List.of();
        banList = List.of();
        logEntries = List.of();
        claimsBypass = false; claimsResize = false; claimsRename = false; claims = List.of();
        clans = List.of();
        clanCancelWarTool = false;
        clanBankTool = false;
        clanDetailsTool = false;
        clanDetails.clear();
        clanDrafts.clear();
        lastClanMutation = null;
        clanMutationCount = 0;
        serverMod = "";
        serverProtocol = 0;
        helloSent = false;
        com.zalrono.admin.client.support.ClientSupport.reset();
        playersEx = java.util.Map.of();
        history = List.of();
        monitor = null;
        inventory = null;
        notes = List.of();
        notesSeenId = 0;
        serverConfig = null;
        performance = null;
        optimization = null;
        consoleLines = List.of();
        reports = List.of();
        adminKits = List.of();
        announceState = List.of();
        revision++;
    }

    /**
     * Yields an empty string for a missing key, a JSON null, or a value getAsString cannot
     * convert, such as an object or an array.
     */
    private static String str(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
