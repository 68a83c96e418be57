/*
 * Applies store purchase events, a grant or revoke of a kit or rank tied to an order id, to a
 * player's stored entry. Each player entry keeps per-order source maps, and the effective rank,
 * its expiry and the owned kits are rebuilt from those maps. apply ignores repeated event ids by
 * reading saved receipts. It snapshots the store before changing anything and rolls back and
 * returns null if the commit fails. initializeSources must run before the maps are read so older
 * rank and kit fields become baseline sources; manualRank and manualKit are the non-store ways
 * into the same maps.
 */
package com.zalrono.admin.platform.store;

import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.store.GrantPolicy;
import com.zalrono.admin.core.store.PurchaseIdentity;
import com.zalrono.admin.platform.kit.KitService;
import com.zalrono.admin.platform.rank.RankService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/** Applies purchase deliveries and revocations with durable order semantics. */
public final class PurchaseService {
    private PurchaseService() {}

    /**
     * An expiresAt of 0, or a createdAt of 0 or less, skips the duration check in apply.
     */
    public record Event(
            String id, String nick, UUID minecraftUuid, String itemId,
            String action, String kind, long expiresAt, String orderId, long createdAt) {}
    /**
     * Status is "applied" or "rejected", or the status saved in an earlier receipt for the same
     * id.
     */
    public record Result(String id, String status, String reason) {}

    /**
     * Returns null when the UUID is invalid, the license gate is closed or the commit fails; in
     * each of these cases no receipt is kept.
     */
    public static Result apply(MinecraftServer s, Event event) {
        if (!PurchaseIdentity.valid(event.minecraftUuid()) || !LicenseGate.isLicensed()) return null;
        PlayerStore store = PlayerStore.get(s);
        // A repeated event id returns the saved outcome and changes nothing, so delivering an
        // event twice has no further effect.
        PlayerStore.GrantReceipt receipt = store.receipt(event.id());
        if (receipt != null) return new Result(event.id(), receipt.status(), receipt.reason());
        // The snapshot is taken before any change so that a rollback also drops the receipts
        // written below.
        CompoundTag snapshot = store.save(new CompoundTag(), s.registryAccess());
        String reason = "";
        UUID target = event.minecraftUuid();
        PlayerStore.PlayerEntry player = store.entryOf(target);
        boolean kit = "kit".equals(event.kind());
        // Checks run in order: kind, then order id, then action; the first one that fails sets the
        // reason, and the checks after it are skipped.
        if (!kit && !"rank".equals(event.kind())) {
            reason = "invalid_kind";
        } else if (event.orderId() == null || event.orderId().isBlank()) {
            reason = "order_required";
        } else if ("grant".equals(event.action())) {
            // A grant for an order that is already revoked is rejected, so a refund that arrives
            // before its grant still takes effect.
            if (store.orderRevoked(event.orderId())) reason = "order_refunded";
            else if (kit && store.kit(event.itemId()) == null) reason = "missing_kit";
            else if (!kit && store.rank(event.itemId()) == null) reason = "missing_rank";
            else if (!kit && event.expiresAt() != 0 && event.createdAt() > 0
                    && event.expiresAt() <= event.createdAt()) reason = "invalid_duration";
            else {
                initializeSources(player);
                // putIfAbsent means a second grant event for the same order keeps the first
                // source, so a grant cannot stack.
                if (kit) player.kitSources.putIfAbsent(event.orderId(), event.itemId());
                else player.rankSources.putIfAbsent(event.orderId(), new PlayerStore.RankSource(
                        event.itemId(), event.expiresAt(), event.createdAt(), System.currentTimeMillis(), "store", false));
            }
        } else if ("revoke".equals(event.action())) {
            initializeSources(player);
            boolean known = kit
                    ? player.kitSources.containsKey(event.orderId())
                    : player.rankSources.containsKey(event.orderId());
            // Refund receipts are keyed by order, separately from event-id receipts, so later
            // revoke events for the same order can see an earlier refund.
            String refundId = "refund:" + event.orderId();
            PlayerStore.GrantReceipt previous = store.receipt(refundId);
            // An unknown order is rejected unless a refund for it was already applied, so a
            // repeated revoke after the source was removed still reports applied.
            if (!known && (previous == null || !"applied".equals(previous.status()))) {
                reason = "order_source_unknown";
            }
            // The order is marked revoked even when the revoke is rejected, so a later grant for
            // it is refused.
            store.revokeOrder(event.orderId());
            if (known) {
                if (kit) player.kitSources.remove(event.orderId());
                else player.rankSources.remove(event.orderId());
            }
            store.receipt(refundId, reason.isEmpty() ? "applied" : "rejected", reason);
        } else reason = "invalid_action";

        String status = reason.isEmpty() ? "applied" : "rejected";
        if (reason.isEmpty()) recompute(store, player);
        store.receipt(event.id(), status, reason);
        // On a commit failure the snapshot is restored, which removes the new receipt, so the same
        // event can be applied again later.
        try { store.commit(s); }
        catch (Exception e) {
            PlayerStore.rollback(s, snapshot);
            ZalronoAdmin.LOG.error("[Zalrono Admin] purchase {} not committed; leaving pending: {}", event.id(), e.toString());
            return null;
        }
        // Side effects run only after a successful commit and only for applied events.
        if (reason.isEmpty()) {
            AdminStore.get(s).log("store", kit ? "kit_" + event.action() : "rank_" + event.action(), event.nick(), event.itemId());
            RankService.purchasesChanged(s, target);
            var online = s.getPlayerList().getPlayer(target);
            if (online != null) KitService.availableFor(online);
        }
        return new Result(event.id(), status, reason);
    }

    /**
     * Runs once per map: the flags stop legacy fields from being copied again. For example, rankId
     * "vip" becomes source "baseline:rank", and each owned kit becomes "baseline:kit:<id>".
     */
    private static void initializeSources(PlayerStore.PlayerEntry player) {
        if (!player.rankSourcesInitialized) {
            player.rankSourcesInitialized = true;
            if (!player.rankId.isEmpty()) player.rankSources.put("baseline:rank",
                    new PlayerStore.RankSource(player.rankId, player.rankExpiresAt,
                            player.rankAt, player.rankAt, player.rankBy, true));
        }
        if (!player.kitSourcesInitialized) {
            player.kitSourcesInitialized = true;
            for (String kit : player.ownedKits) player.kitSources.put("baseline:kit:" + kit, kit);
        }
    }

    /**
     * Replaces every rank source, including store orders, with one manual baseline that has expiry
     * 0; an empty rankId leaves no sources at all.
     */
    public static void manualRank(PlayerStore.PlayerEntry player, String rankId, String by) {
        player.rankSourcesInitialized = true;
        player.rankSources.clear();
        if (!rankId.isEmpty()) player.rankSources.put("baseline:manual",
                new PlayerStore.RankSource(rankId, 0, System.currentTimeMillis(), System.currentTimeMillis(), by, true));
    }

    /**
     * Only the baseline key for the kit is added or removed, so a kit from a store order stays
     * owned. Returns true only when the map actually changed.
     */
    public static boolean manualKit(PlayerStore.PlayerEntry player, String kitId, boolean grant) {
        initializeSources(player);
        String key = "baseline:kit:" + kitId;
        boolean changed = grant ? player.kitSources.putIfAbsent(key, kitId) == null : player.kitSources.remove(key) != null;
        player.ownedKits.clear(); player.ownedKits.addAll(player.kitSources.values());
        return changed;
    }

    /**
     * Sources are grouped by rank, and GrantPolicy.expiry merges each group into one expiry. Ranks
     * that are unknown or already expired are skipped. The highest weight wins, and on equal
     * weight the smaller id wins. Example: an expired "vip" of weight 10 and a "mod" of weight 5
     * with expiry 0 give "mod".
     */
    public static void recompute(PlayerStore store, PlayerStore.PlayerEntry player) {
        if (player.rankSourcesInitialized) {
            Map<String, List<GrantPolicy.Source>> grouped = new HashMap<>();
            player.rankSources.forEach((id, source) -> grouped.computeIfAbsent(source.rankId(), ignored -> new ArrayList<>())
                    .add(new GrantPolicy.Source(id, source.originalExpiry(), source.createdAt(), source.appliedAt(), source.baseline())));
            PlayerStore.Rank effective = null;
            long expires = 0, now = System.currentTimeMillis();
            for (var row : grouped.entrySet()) {
                PlayerStore.Rank rank = store.rank(row.getKey());
                if (rank == null) continue;
                long value = GrantPolicy.expiry(row.getValue());
                // A merged expiry of 0 is never treated as expired.
                if (value > 0 && value <= now) continue;
                if (effective == null || rank.weight > effective.weight ||
                        (rank.weight == effective.weight && rank.id.compareTo(effective.id) < 0)) {
                    effective = rank; expires = value;
                }
            }
            player.rankId = effective == null ? "" : effective.id;
            player.rankExpiresAt = effective == null ? 0 : expires;
            // "store" is written whenever a rank is in effect, even when the source is a manual
            // baseline.
            player.rankBy = effective == null ? "" : "store";
            // Uses the latest createdAt across all sources, not only those of the winning rank.
            player.rankAt = effective == null ? 0 : player.rankSources.values().stream()
                    .mapToLong(PlayerStore.RankSource::createdAt).max().orElse(0);
        }
        if (player.kitSourcesInitialized) { player.ownedKits.clear(); player.ownedKits.addAll(player.kitSources.values()); }
        store.touch();
    }
}
