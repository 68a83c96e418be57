package com.zalrono.admin.platform.rank;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.AdminService;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SRankAction;
import com.zalrono.admin.platform.net.packet.C2SRankConfig;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CRankDefs;
import com.zalrono.admin.platform.net.packet.S2CRankGrants;
import com.zalrono.admin.platform.net.packet.S2CRankPerks;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.net.packet.S2CTabRoster;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.player.PlayerPanelService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.AdminStore.PlayerRecord;
import com.zalrono.admin.platform.store.PlayerStore;
import com.zalrono.admin.platform.store.PlayerStore.Rank;
import com.zalrono.admin.platform.store.PurchaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Rütbe yönetimi (premium). Katalog/kullanıcı verisi {@link PlayerStore}'da (panelden
 * CRUD); bu sınıf ACTION'ları doğrular + sunucu etkisini uygular: TabList ön eki (prefix) ve
 * etkili sınır/bekleme-katsayısı. Yetki {@link Cap#RANKS_MANAGE}; lisanslı + modül acik gerekir.
 */
public final class RankService {

    private RankService() {}

    /** Rütbe id'si: yalnızca [a-z0-9_], 1-16; ekranda kullanılan ad ayrı tutulur. */
    private static final Pattern SLUG_OK = Pattern.compile("[a-z0-9_]{1,16}");
    /** Türkçe-tolere görünen ad: Unicode harf/rakam + alt çizgi/tire/boşluk. */
    private static final Pattern NAME_OK = Pattern.compile("[\\p{L}0-9_\\- ]{1,24}");

    public static void rankAction(ServerPlayer src, C2SRankAction p) {
        if (!license(src)) return;
        if (!AdminServerState.config().moduleRanks()) { result(src, false, "module_off"); return; }
        if (!PanelService.gate(src, Cap.RANKS_MANAGE)) return;

        MinecraftServer server = src.server;
        PlayerStore st = PlayerStore.get(server);
        String who = src.getGameProfile().getName();

        switch (p.op()) {
            case CREATE, UPDATE -> {
                String name = p.name() == null ? "" : p.name().trim();
                if (!NAME_OK.matcher(name).matches()) { result(src, false, "home_bad_name"); return; }
                // YENİ rütbenin ID'sini görünen addan türet. UPDATE'te ID değişmez (mevcuttan gelir).
                String id = (p.op() == C2SRankAction.Op.CREATE) ? slugOf(name) : p.rankId();
                // A name made only of dropped characters, such as Turkish letters, gives an empty
                // slug. That fails this check, so no rank is created with an empty id.
                if (!SLUG_OK.matcher(id).matches()) { result(src, false, "home_bad_name"); return; }
                Rank existing = st.rank(id);
                if (p.op() == C2SRankAction.Op.CREATE) {
                    if (existing != null) { result(src, false, "rank_name_taken"); return; } // çakışma
                    // The catalog holds at most 16 ranks. UPDATE does not count against this
                    // limit.
                    if (st.rankCount() >= PlayerStore.MAX_RANKS) { result(src, false, "rank_limit"); return; }
                } else if (existing == null) { result(src, false, "not_found"); return; }

                Rank r = existing != null ? existing : new Rank(id);
                r.name = name;
                // Only the low 24 RGB bits are kept, so any alpha or sign bits sent by the client
                // are dropped.
                r.color = p.color() & 0xFFFFFF;
                r.prefix = cleanPrefix(p.prefix());
                r.weight = clamp(p.weight(), 0, 100);
                r.bonusHomes = clamp(p.bonusHomes(), 0, 7);
                // The cooldown factor stays between 25 and 100 percent. Here a 0 clamps to 25,
                // while configureRank treats 0 as 100.
                r.cdFactorPct = clamp(p.cdFactorPct(), 25, 100);
                st.putRank(r);
                AdminStore.get(server).log(who, p.op() == C2SRankAction.Op.CREATE ? "rank_create" : "rank_update", name, id);
                result(src, true, p.op() == C2SRankAction.Op.CREATE ? "rank_created" : "saved");
                // Definitions go out before the catalog push and the grant list, so clients know
                // the rank ids before any grant lists them.
                broadcastDefs(server);                       // tüm client'lara tanım
                AdminService.pushRankCatalog(server);
                sendGrants(src);                             // atama listesini tazele
            }
            case DELETE -> {
                Rank r = st.rank(p.rankId());
                if (r == null) { result(src, false, "not_found"); return; }
                List<UUID> affected = st.removeRank(r.id);   // atanmış oyuncular
                AdminStore.get(server).log(who, "rank_delete", r.name, r.id);
                result(src, true, "done");
                broadcastDefs(server);
                AdminService.pushRankCatalog(server);
                sendGrants(src);
                // Players who held the deleted rank are refreshed with no granted rank, so they
                // get their TAB row and panel state but no message.
                for (UUID u : affected) afterGrantChange(server, u, null);
            }
            case GRANT, REVOKE -> {
                UUID target = p.target();
                if (target == null) { result(src, false, "bad_target"); return; }
                Rank r = null;
                if (p.op() == C2SRankAction.Op.GRANT) {
                    r = st.rank(p.rankId());
                    if (r == null) { result(src, false, "not_found"); return; }
                }
                var entry = st.entryOf(target);
                // REVOKE leaves r as null, which clears the id, the granter and the time together.
                // An empty rankId then reads as no rank in rankOf.
                entry.rankId = r == null ? "" : r.id;
                entry.rankBy = r == null ? "" : who;
                entry.rankAt = r == null ? 0 : System.currentTimeMillis();
                // Manual panel grants and revokes always become permanent and drop any earlier
                // expiry.
                entry.rankExpiresAt = 0L;                // elle veren/alan kalıcı
                PurchaseService.manualRank(entry, entry.rankId, entry.rankBy);
                // The fields were changed in place, so the store must be marked changed for them
                // to be saved.
                st.touch();                               // panel aksiyonu — kaydet
                AdminStore.get(server).log(who, p.op() == C2SRankAction.Op.GRANT ? "rank_grant" : "rank_revoke",
                        nameOf(server, target), r == null ? "" : r.id);
                result(src, true, p.op() == C2SRankAction.Op.GRANT ? "rank_granted" : "done");
                sendGrants(src);
                afterGrantChange(server, target, r);
            }
        }
    }

    /**
     * Tek seferde "rütbe Ayarları Kaydet": görünüm/limit alanlarını (weight, bonusHomes, cdFactor...)
     * ve perk'leri ({@link C2SRankConfig}) birlikte yazar. Boş rankId = yeni rütbe. İsim/id
     * doğrulaması CREATE/UPDATE ile aynı kurallar. Sonra tanım ve perk paketleri yayınlanır.
     */
    public static void configureRank(ServerPlayer src, C2SRankConfig p) {
        if (!license(src)) return;
        if (!AdminServerState.config().moduleRanks()) { result(src, false, "module_off"); return; }
        if (!PanelService.gate(src, Cap.RANKS_MANAGE)) return;

        MinecraftServer server = src.server;
        PlayerStore st = PlayerStore.get(server);
        String who = src.getGameProfile().getName();

        String name = p.name() == null ? "" : p.name().trim();
        if (!NAME_OK.matcher(name).matches()) { result(src, false, "home_bad_name"); return; }

        // An empty or null rankId means create. In that case the id comes from the name, just as
        // in rankAction CREATE.
        boolean isCreate = (p.rankId() == null || p.rankId().isEmpty());
        String id = isCreate ? slugOf(name) : p.rankId();
        if (!SLUG_OK.matcher(id).matches()) { result(src, false, "home_bad_name"); return; }

        Rank existing = st.rank(id);
        if (isCreate) {
            if (existing != null) { result(src, false, "rank_name_taken"); return; } // çakışma
            if (st.rankCount() >= PlayerStore.MAX_RANKS) { result(src, false, "rank_limit"); return; }
        } else if (existing == null) { result(src, false, "not_found"); return; }

        Rank r = existing != null ? existing : new Rank(id);
        r.name = name;
        r.color = p.color() & 0xFFFFFF;
        r.prefix = cleanPrefix(p.prefix());
        r.weight = clamp(p.weight(), 0, 100);
        r.bonusHomes = clamp(p.bonusHomes(), 0, 7);
        // A 0 here stands for "not sent" and becomes 100. Other values are kept between 25 and
        // 100.
        r.cdFactorPct = clamp(p.cdFactorPct() != 0 ? p.cdFactorPct() : 100, 25, 100);
        // Any negative value means no color and is stored as -1. Other values keep only their 24
        // RGB bits.
        r.nameColor = p.nameColor() < 0 ? -1 : p.nameColor() & 0xFFFFFF;
        r.chatColor = p.chatColor() < 0 ? -1 : p.chatColor() & 0xFFFFFF;
        r.joinMsg = clampStr(p.joinMsg(), 64);
        r.leaveMsg = clampStr(p.leaveMsg(), 64);
        // Only the low 7 command-flag bits are stored.
        r.cmdFlags = p.cmdFlags() & 0x7F;
        r.flyInClaim = p.flyInClaim();
        r.keepInv = p.keepInv();
        r.priorityJoin = p.priorityJoin();
        // A 0 becomes 100. XP stays between 100 and 500 percent, and drops stay between 100 and
        // 300, so a rank can never lower either one.
        r.xpMultPct = clamp(p.xpMultPct() != 0 ? p.xpMultPct() : 100, 100, 500);
        r.dropMultPct = clamp(p.dropMultPct() != 0 ? p.dropMultPct() : 100, 100, 300);
        st.putRank(r);

        AdminStore.get(server).log(who, isCreate ? "rank_create" : "rank_update", name, id);
        result(src, true, isCreate ? "rank_created" : "saved");
        broadcastDefs(server);       // istemcilere güncel tanım (sınırlar)
        // Perks go in their own v5 packet, because the v4 definition packet carries only the
        // fields that affect limits.
        broadcastPerks(server);      // istemcilere güncel perk tablosu
        AdminService.pushRankCatalog(server);
        sendGrants(src);
    }

    // ---- Uygulama (etki); etkin rütbe her sorguda yeniden türetilir ------

    /** Asıl rütbe değişti (grant/revoke/expire) — çevrimiçiyse TAB satırını yayınla + panel durumunu tazele. */
    private static void afterGrantChange(MinecraftServer server, UUID uuid, Rank granted) {
        // Offline players get nothing here. The store changes anyway, and these readers work
        // offline too.
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            broadcastUpsert(server, online);
            if (granted != null) {
                online.sendSystemMessage(Component.translatable("spixyadmin.msg.rank_granted", granted.name));
            }
            PlayerPanelService.sendState(online);
        }
    }

    /** Etkin bonus ev hakkı (yoksa 0). */
    public static int bonusHomes(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? 0 : r.bonusHomes;
    }

    /** Etkin bekleme katsayısı % (yoksa 100). */
    public static int cdPct(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? 100 : r.cdFactorPct;
    }

    /** Etkin rütbe (modül kapalıysa, yoksa ya da süresi geçmişse null). Çevrimdışı oyuncu için de çalışır. */
    public static Rank rankOf(MinecraftServer server, UUID uuid) {
        // With the module off, every reader below returns its neutral value: 0 homes, 100 percent,
        // false, -1 or an empty string.
        if (!AdminServerState.config().moduleRanks()) return null;
        PlayerStore st = PlayerStore.get(server);
        var entry = st.peek(uuid);                        // çevrimdışı için de okur
        if (entry == null) return null;
        // An expiry of 0 means permanent. Any positive time in the past makes the rank inactive
        // here, even before sweepExpired clears the entry.
        if (entry.rankExpiresAt > 0L && entry.rankExpiresAt < System.currentTimeMillis()) return null;
        return st.rank(entry.rankId);
    }

    // ---- Sunucu tarafı okuyucular (TabList ön eki, keepInv, mutlak limit/yetki) --------------

    /** Etkin rütbe ön eki (yoksa boş). */
    public static String prefixOf(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null || r.prefix.isEmpty() ? "" : r.prefix;
    }

    /** Etkin rütbesi ölüm-envanter korumalı mı (yoksa false). */
    public static boolean keepInv(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r != null && r.keepInv;
    }

    /** Etkin XP kazanım çarpanı % (yoksa 100). */
    public static int xpMultPct(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? 100 : r.xpMultPct;
    }

    /** Etkin yaratık-drop çarpanı % (yoksa 100). */
    public static int dropMultPct(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? 100 : r.dropMultPct;
    }

    /** Rütbesi arazide (claim içinde) uçabilir mi (perk; yoksa false). */
    public static boolean flyInClaim(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r != null && r.flyInClaim;
    }

    /** Rütbesi öncelikli giriş perk'ine sahip mi (yoksa false). */
    public static boolean priorityJoin(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r != null && r.priorityJoin;
    }

    /** Etkin isim rengi (RGB, yoksa -1). */
    public static int nameColor(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? -1 : r.nameColor;
    }

    public static int chatColor(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? -1 : r.chatColor;
    }

    public static String joinMsg(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? "" : r.joinMsg;
    }

    public static String leaveMsg(MinecraftServer server, UUID uuid) {
        Rank r = rankOf(server, uuid);
        return r == null ? "" : r.leaveMsg;
    }

    /** Mutlak rütbe perk'i olarak izinli mi (CMD_* bit'leri; yoksa false). */
    public static boolean hasCmd(MinecraftServer server, UUID uuid, int flag) {
        Rank r = rankOf(server, uuid);
        return r != null && (r.cmdFlags & flag) != 0;
    }

    // ---- Konsol tetiklemeli rütbe atama ------------

    /**
     * İsimden oyuncu UUID'si: çevrimiçi veya profil önbelleğindekiler; hiçbirinde yoksa null.
     * Yalnız geçerli Minecraft kullanıcı-adı formatı kabul edilir (boşluğa izin yok).
     */
    public static UUID resolveUuid(MinecraftServer server, String name) {
        // Only names that fit the Minecraft username format are looked up. A null server or null
        // name returns null.
        if (server == null || name == null || !name.matches("[A-Za-z0-9_]{3,16}")) return null;
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        // The name must match exactly, case included, so a lookup that ignores case cannot map the
        // name to a different spelling.
        if (online != null && name.equals(online.getGameProfile().getName())) return online.getUUID();
        return KnownPlayerIdentity.cached(server.getProfileCache(), name);
    }

    /**
     * Konsol tarafı rütbe atama. Hedef oyuncu {@link #resolveUuid} ile bulunmalı ve rütbe kayıtlı
     * olmalı; mevcut farklı rütbe daha ağırsa atlanır. {@code expiresAt} UTC-ms, 0 = kalıcı.
     * Kaydı "baseline:manual" kaynağı olarak yazar, günlüğe ekler ve çevrimiçiyse uygular. true=yazıldı.
     */
    public static boolean systemGrant(MinecraftServer server, String targetName, String rankId,
            String managedBy, long expiresAt) {
        PlayerStore st = PlayerStore.get(server);
        Rank r = st.rank(rankId);
        if (r == null) return false;                         // bilinmeyen rütbe — dokunma
        UUID uuid = resolveUuid(server, targetName);
        if (uuid == null) return false;                      // çevrimdışı/önbellekte yok
        // Read before the entry is changed, so the weight check and the expiry merge see the rank
        // that is in effect now, with expired ranks already counted as none.
        Rank eff = rankOf(server, uuid);
        // Kural: FARKLI rütbe yalnız mevcut rütbe daha ağır değilse atanır (daha yüksek rütbe ezilmez).
        if (eff != null && !eff.id.equals(r.id) && eff.weight > r.weight) {
            AdminStore.get(server).log(managedBy, "rank_grant_skipped", targetName, rankId);
            return false;
        }
        var entry = st.entryOf(uuid);
        entry.rankId = r.id;
        entry.rankBy = managedBy;
        entry.rankAt = System.currentTimeMillis();
        // Aynı rütbe: ikisi de süreliyse geç biten, biri kalıcıysa kalıcı; farklı rütbe: verilen süre.
        entry.rankExpiresAt = (eff != null && eff.id.equals(r.id) && entry.rankExpiresAt != 0L && expiresAt != 0L)
                ? Math.max(entry.rankExpiresAt, expiresAt)
                : (eff != null && eff.id.equals(r.id) ? 0L : expiresAt);
        PurchaseService.manualRank(entry, entry.rankId, managedBy);
        // Written after manualRank and after rankExpiresAt is merged, so the baseline:manual
        // source holds the final rank id and end time.
        entry.rankSources.put("baseline:manual", new PlayerStore.RankSource(
                entry.rankId, entry.rankExpiresAt, entry.rankAt, entry.rankAt, managedBy, true));
        st.touch();                                          // konsol tetiklemesi — kaydet
        AdminStore.get(server).log(managedBy, "rank_grant", targetName, rankId);
        afterGrantChange(server, uuid, r);
        return true;
    }

    /** Kasıtlı no-op; her zaman false döner. */
    public static boolean systemRevoke(MinecraftServer server, String targetName, String managedBy) {
        return false;
    }

    /** Oyuncunun rütbe kaynakları değişti — etkin rütbeyi yeniden türetip istemcilere yay. */
    public static void purchasesChanged(MinecraftServer server, UUID uuid) {
        // Passing the freshly derived rank means the player gets a "rank granted" message whenever
        // a rank is still in effect.
        afterGrantChange(server, uuid, rankOf(server, uuid));
    }

    /**
     * Süresi dolmuş rütbe atamalarını temizle (periyodik). Süresi geçmiş rütbe zaten etkin sayılmaz
     * (rankOf) ama bu, client atama-listesini de tazeletmek için grant'ı resetler.
     */
    public static void sweepExpired(MinecraftServer server) {
        long now = System.currentTimeMillis();
        PlayerStore st = PlayerStore.get(server);
        // Iterates over a copy because the loop body resets or recomputes entries, which may drop
        // them from rankedPlayers while it runs.
        for (var entry : new ArrayList<>(st.rankedPlayers().entrySet())) {
            var u = entry.getValue();
            if (u.rankExpiresAt > 0L && u.rankExpiresAt < now) {
                UUID uuid = entry.getKey();
                // Entries with initialized sources get the effective rank rebuilt from all
                // sources, so another active source keeps the player ranked. Older entries without
                // sources are simply cleared.
                if (u.rankSourcesInitialized) {
                    // Kaynaklardan etkin rütbe yeniden hesaplanır; başka aktif kaynak varsa silinmez.
                    PurchaseService.recompute(st, u);
                    afterGrantChange(server, uuid, rankOf(server, uuid));
                } else {
                    u.rankId = ""; u.rankBy = ""; u.rankAt = 0; u.rankExpiresAt = 0;
                    st.touch();                       // otomatik süre temizliği
                    AdminStore.get(server).log("store", "rank_expire", nameOf(server, uuid), "");
                    afterGrantChange(server, uuid, null);
                }
            }
        }
    }

    // ---- Panel listeleme --------------------------------------------------------------------

    /** Rütbe kataloğunun JSON özeti. */
    public static JsonArray catalogJson(MinecraftServer server) {
        JsonArray arr = new JsonArray();
        for (Rank r : PlayerStore.get(server).ranks()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("name", r.name);
            o.addProperty("color", r.color);
            o.addProperty("prefix", r.prefix);
            o.addProperty("weight", r.weight);
            o.addProperty("bonus_homes", r.bonusHomes);
            o.addProperty("cd_factor_pct", r.cdFactorPct);
            o.addProperty("name_color", r.nameColor);
            o.addProperty("chat_color", r.chatColor);
            o.addProperty("join_msg", r.joinMsg);
            o.addProperty("leave_msg", r.leaveMsg);
            o.addProperty("cmd_flags", r.cmdFlags);
            o.addProperty("fly_in_claim", r.flyInClaim);
            o.addProperty("keep_inv", r.keepInv);
            o.addProperty("priority_join", r.priorityJoin);
            o.addProperty("xp_mult_pct", r.xpMultPct);
            o.addProperty("drop_mult_pct", r.dropMultPct);
            arr.add(o);
        }
        return arr;
    }

    /** Tüm rütbe tanımlarını tek oyuncuya yolla (v4). */
    public static void sendDefs(ServerPlayer player) {
        Net.sendV4(player, defsPacket(player.server));
    }

    /** Güncel rütbe tanımlarını tüm bağlı oyunculara yay (create/update/delete sonrası). */
    public static void broadcastDefs(MinecraftServer server) {
        S2CRankDefs pkt = defsPacket(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Net.sendV4(p, pkt);
        }
    }

    private static S2CRankDefs defsPacket(MinecraftServer server) {
        List<S2CRankDefs.RankDto> out = new ArrayList<>();
        for (Rank r : PlayerStore.get(server).ranks()) {
            out.add(new S2CRankDefs.RankDto(r.id, r.name, r.color, r.prefix, r.weight, r.bonusHomes, r.cdFactorPct));
        }
        return new S2CRankDefs(out);
    }

    /** Perk tablosunu tek oyuncuya yolla (v5). */
    public static void sendPerks(ServerPlayer player) {
        Net.sendV5(player, perksPacket(player.server));
    }

    /** Güncel perk tablosunu tüm bağlı oyunculara yay (perk kaydedilince). */
    public static void broadcastPerks(MinecraftServer server) {
        S2CRankPerks pkt = perksPacket(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Net.sendV5(p, pkt);
        }
    }

    private static S2CRankPerks perksPacket(MinecraftServer server) {
        List<S2CRankPerks.PerkDto> out = new ArrayList<>();
        for (Rank r : PlayerStore.get(server).ranks()) {
            out.add(new S2CRankPerks.PerkDto(r.id, r.nameColor, r.chatColor, r.joinMsg, r.leaveMsg,
                    r.cmdFlags, r.flyInClaim, r.keepInv, r.priorityJoin, r.xpMultPct, r.dropMultPct));
        }
        return new S2CRankPerks(out);
    }

    /** Atama (oyuncu-rütbe) listesini panele yolla. */
    public static void sendGrants(ServerPlayer player) {
        MinecraftServer server = player.server;
        PlayerStore st = PlayerStore.get(server);
        List<S2CRankGrants.GrantDto> out = new ArrayList<>();
        for (var en : st.rankedPlayers().entrySet()) {
            var u = en.getValue();
            out.add(new S2CRankGrants.GrantDto(en.getKey(), nameOf(server, en.getKey()),
                    u.rankId, u.rankBy, u.rankAt));
        }
        Net.sendV4(player, new S2CRankGrants(out));
    }

    // ---- TabList senkronu -------------------------------------------------------

    /** Tüm çevrimiçi oyuncuların TAB satırlarını tek oyuncuya yolla; op/personel olmayan görünmezleri görmez. */
    public static void sendFullRoster(ServerPlayer player) {
        // Ops and staff see vanished players in the full list. Everyone else gets the list without
        // them.
        boolean staffView = PanelService.isOp(player) || AdminStore.get(player.server).isStaff(player.getUUID());
        List<S2CTabRoster.Row> rows = new ArrayList<>();
        for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
            if (!staffView && isVanished(player.server, p.getUUID())) continue;
            rows.add(rosterRow(p));
        }
        Net.sendV4(player, new S2CTabRoster(S2CTabRoster.Mode.FULL, rows));
    }

    /** Verilen oyuncuların TAB satırlarını herkese güncelle; görünmezler yalnız op/personele gider. */
    public static void broadcastUpsert(MinecraftServer server, ServerPlayer... players) {
        if (players.length == 0) return;
        List<S2CTabRoster.Row> visibleRows = new ArrayList<>();
        List<S2CTabRoster.Row> allRows = new ArrayList<>();
        for (ServerPlayer p : players) {
            S2CTabRoster.Row row = rosterRow(p);
            allRows.add(row);
            // Vanished players' rows go only into the staff packet, so ordinary players never
            // learn about their changes.
            if (!isVanished(server, p.getUUID())) visibleRows.add(row);
        }
        S2CTabRoster staffPkt = new S2CTabRoster(S2CTabRoster.Mode.UPSERT, allRows);
        S2CTabRoster publicPkt = new S2CTabRoster(S2CTabRoster.Mode.UPSERT, visibleRows);
        AdminStore admin = AdminStore.get(server);
        for (ServerPlayer reader : server.getPlayerList().getPlayers()) {
            boolean staffView = PanelService.isOp(reader) || admin.isStaff(reader.getUUID());
            S2CTabRoster pkt = staffView ? staffPkt : publicPkt;
            // Readers whose packet would be empty are skipped, for example when every updated
            // player is vanished and the reader is not staff.
            if (!pkt.rows().isEmpty()) Net.sendV4(reader, pkt);
        }
    }

    /** Oyuncunun TAB satırını herkesten kaldır. */
    public static void broadcastRemove(MinecraftServer server, UUID uuid) {
        // A REMOVE packet needs only the UUID. The other row fields are placeholders.
        S2CTabRoster pkt = new S2CTabRoster(S2CTabRoster.Mode.REMOVE, List.of(new S2CTabRoster.Row(uuid, "", 0, 0)));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Net.sendV4(p, pkt);
        }
    }

    /** TAB satırı: rütbe id'si (modül açıksa) + öldürme/ölüm sayıları (istatistik modülü açıksa). */
    private static S2CTabRoster.Row rosterRow(ServerPlayer player) {
        var entry = PlayerStore.get(player.server).peek(player.getUUID());
        // This reads the stored rankId directly, not rankOf, so an expired rank that has not been
        // swept yet still shows in TAB.
        String rankId = AdminServerState.config().moduleRanks() && entry != null ? entry.rankId : "";
        int kills = 0;
        int deaths = 0;
        if (AdminServerState.config().moduleStats()) {
            try {
                kills = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS));
                deaths = player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
            } catch (Throwable ignored) {}
        }
        return new S2CTabRoster.Row(player.getUUID(), rankId, kills, deaths);
    }

    private static boolean isVanished(MinecraftServer server, UUID uuid) {
        AdminStore.StaffMode mode = AdminStore.get(server).mode(uuid);
        return mode != null && mode.vanished();
    }

    // ---- Yardımcılar -----------------------------------------------------------------------

    private static boolean license(ServerPlayer src) {
        if (LicenseGate.isValid()) return true;
        // The client is told the license is invalid before the result, so it can switch the panel
        // off.
        Net.send(src, new S2CLicense(false));
        Net.send(src, new S2CResult(false, "disabled"));
        return false;
    }

    private static void result(ServerPlayer src, boolean ok, String key) {
        Net.send(src, new S2CResult(ok, key));
    }

    private static String nameOf(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return online.getGameProfile().getName();
        PlayerRecord rec = AdminStore.get(server).player(uuid);
        // Fallback order: online name, then the stored name if not empty, then the first 8
        // characters of the UUID.
        return rec != null && !rec.name().isEmpty() ? rec.name() : uuid.toString().substring(0, 8);
    }

    /** Görünen addan rütbe id'si (slug): küçük harfe çevrilir, [a-z0-9] korunur, boşluk/'_'/'-' → '_',
     *  diğer karakterler atılır; en fazla 16 karakter. */
    private static String slugOf(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
            else if (c == ' ' || c == '_' || c == '-') sb.append('_');
            if (sb.length() == 16) break;
        }
        return sb.toString();
    }

    /**
     * Keeps at most 8 characters of the trimmed prefix. Control characters, DEL and '§' are
     * removed, so a prefix cannot add its own formatting codes.
     */
    private static String cleanPrefix(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (c >= 0x20 && c != 0x7F && c != '§') sb.append(c);  // kontrol karakterleri, DEL ve § kodlarını at
            if (sb.length() == 8) break;
        }
        return sb.toString();
    }

    /**
     * Assumes lo <= hi. Values below lo become lo and values above hi become hi.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Metni kırpıp en fazla max karaktere kısaltır; null → "". */
    private static String clampStr(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        // Cuts after trimming, so a padded message still keeps up to max real characters.
        return t.length() > max ? t.substring(0, max) : t;
    }
}
