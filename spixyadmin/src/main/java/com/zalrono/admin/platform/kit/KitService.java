/*
 * Kit state lives in PlayerStore. kitAction checks the license, the module flag and KITS_MANAGE,
 * then deletes, creates or edits a kit. Every successful change ends in afterKitChange, which
 * re-pushes the catalog, the editor list and each online player's availability. claim checks
 * access and the per-player kitCdUntil map, where Long.MAX_VALUE marks a spent one-time kit and
 * any other value is a cooldown end in epoch milliseconds. Purchase grants and revokes change
 * ownership through PurchaseService and then refresh the affected online player.
 */
package com.zalrono.admin.platform.kit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.AdminService;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SKitAction;
import com.zalrono.admin.platform.net.packet.S2CKits;
import com.zalrono.admin.platform.net.packet.S2CKitsAvail;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.PlayerStore;
import com.zalrono.admin.platform.store.PurchaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Kits. Admin creates/edits/deletes kits (inventory snapshot or item list + meta,
 *  configurable access), the catalog is pushed to clients, claims hand the kit
 *  stacks into the player's inventory with per-player cooldown/one-time tracked
 *  on the PlayerEntry. Kits can also be granted/revoked via PurchaseService. */
public final class KitService {

    private KitService() {}

    // ---------------- admin kit CRUD ----------------

    public static void kitAction(ServerPlayer player, C2SKitAction msg) {
        if (!license(player)) return;
        if (!AdminServerState.config().moduleKits()) { result(player, false, "module_off"); return; }
        if (!PanelService.gate(player, Cap.KITS_MANAGE)) return;
        MinecraftServer server = player.server;
        PlayerStore store = PlayerStore.get(server);
        String actor = player.getGameProfile().getName();
        // Delete is handled first because it needs only an existing id; no meta or item handling
        // applies to it.
        if (msg.op() == C2SKitAction.Op.DELETE) {
            PlayerStore.Kit gone = store.kit(msg.kitId());
            if (gone == null) { result(player, false, "not_found"); return; }
            store.removeKit(gone.id);
            AdminStore.get(server).log(actor, "kit_delete", gone.name, gone.id);
            result(player, true, "done");
            afterKitChange(server, player);
            return;
        }
        // Create (no kitId) vs edit (kitId given).
        boolean creating = msg.kitId() == null || msg.kitId().isEmpty();
        PlayerStore.Kit kit;
        if (creating) {
            String name = msg.name() == null ? "" : msg.name().trim();
            if (name.isEmpty()) { result(player, false, "kit_bad_name"); return; }
            // The id is derived from the name: "Starter Kit!" lowercases, keeps the letters, turns
            // the space into '_' and drops the '!', giving "starter_kit". A name with no letters,
            // digits or separators yields "", which fails SLUG_OK.
            String baseId = slugOf(name);
            if (!SLUG_OK.matcher(baseId).matches()) { result(player, false, "kit_bad_name"); return; }
            // Because ids are slugs, names such as "My Kit" and "my-kit" collide, and the second
            // one is rejected.
            if (store.kit(baseId) != null) { result(player, false, "kit_exists"); return; }
            // The kit limit is checked only on create, so edits still work when the store is full.
            if (store.kitCount() >= PlayerStore.MAX_KITS) { result(player, false, "kit_limit"); return; }
            kit = new PlayerStore.Kit(baseId);
        } else {
            kit = store.kit(msg.kitId());
            if (kit == null) { result(player, false, "not_found"); return; }
        }
        // Meta is applied on every create whatever the op, but on an edit only for SET_META. A
        // create sent with SAVE_ITEMS therefore also sets name, icon, cooldown and access.
        if (creating || msg.op() == C2SKitAction.Op.SET_META) applyMeta(kit, msg);
        // Both save ops replace the item list rather than merging into it; all other ops leave the
        // items as they are.
        if (msg.op() == C2SKitAction.Op.SAVE_FROM_INV) {
            kit.items.clear();
            kit.items.addAll(captureInventory(player));
        } else if (msg.op() == C2SKitAction.Op.SAVE_ITEMS) {
            kit.items.clear();
            if (msg.items() != null) for (ItemStack s : msg.items()) {
                // Null and empty stacks are skipped, the list stops growing at MAX_KIT_ITEMS, and
                // stacks are copied so the stored kit holds its own objects.
                if (s != null && !s.isEmpty() && kit.items.size() < PlayerStore.MAX_KIT_ITEMS) kit.items.add(s.copy());
            }
        }
        // Every successful create or edit is stamped and stored, even one that changes nothing.
        kit.updatedAt = System.currentTimeMillis();
        store.putKit(kit);
        AdminStore.get(server).log(actor, creating ? "kit_create" : "kit_update", kit.name, kit.id);
        result(player, true, "saved");
        afterKitChange(server, player);
    }

    /** Player claims a kit. Checks license, module_kits, kit exists, access per
     *  the kit's access mode, cooldown/one-time. Stacks are copied into the
     *  player's inventory; overflow drops at their feet. */
    public static void claim(ServerPlayer player, String kitId) {
        // Unlike kitAction, these returns are silent: the player gets no packet or message when
        // the license or the module is off.
        if (!LicenseGate.isValid()) return;
        if (!AdminServerState.config().moduleKits()) return;
        MinecraftServer server = player.server;
        PlayerStore store = PlayerStore.get(server);
        PlayerStore.Kit kit = store.kit(kitId);
        if (kit == null) { player.sendSystemMessage(Component.translatable("spixyadmin.kits.gone")); return; }
        UUID uuid = player.getUUID();
        if (!hasAccess(server, store, kit, uuid)) {
            player.sendSystemMessage(Component.translatable("spixyadmin.kits.no_access"));
            return;
        }
        PlayerStore.PlayerEntry entry = store.entryOf(uuid);
        long now = System.currentTimeMillis();
        Long until = entry.kitCdUntil.get(kit.id);
        // MAX_VALUE counts as claimed only while the kit is still oneTime. If oneTime is later
        // switched off, the marker falls through the cooldown check below, which also excludes
        // MAX_VALUE, so the kit can be claimed again.
        if (kit.oneTime && until != null && until == Long.MAX_VALUE) {
            player.sendSystemMessage(Component.translatable("spixyadmin.kits.claimed_already"));
            return;
        }
        if (until != null && until != Long.MAX_VALUE && until > now) {
            // Remaining seconds round up: 1500 ms left gives (1500+999)/1000 = 2, and 1 ms gives
            // 1, so the player never sees 0.
            long secs = (until - now + 999L) / 1000L;
            player.sendSystemMessage(Component.translatable("spixyadmin.kits.cd_wait", secs));
            return;
        }
        for (ItemStack src : kit.items) {
            if (src == null || src.isEmpty()) continue;
            ItemStack s = src.copy();
            // Inventory.add can place part of a stack and leave the rest in s. The leftover is
            // dropped only when add reports failure and something remains.
            if (!player.getInventory().add(s) && !s.isEmpty()) player.drop(s, false);
        }
        player.inventoryMenu.broadcastChanges();
        // Claim state is written after the items are handed out. One-time takes precedence over
        // cooldown, and a zero cooldown removes any stale entry. For example, cooldownSec 300 at
        // now = 1,000,000 stores 1,300,000.
        if (kit.oneTime) {
            entry.kitCdUntil.put(kit.id, Long.MAX_VALUE);
        } else if (kit.cooldownSec > 0) {
            // The 1000L factor makes this long arithmetic; applyMeta caps the cooldown at 604800
            // s, so the product stays far below overflow.
            entry.kitCdUntil.put(kit.id, now + kit.cooldownSec * 1000L);
        } else {
            entry.kitCdUntil.remove(kit.id);
        }
        // The entry map is edited in place and touch follows, the same pattern the grant paths
        // use.
        store.touch();
        player.sendSystemMessage(Component.translatable("spixyadmin.kits.claimed_ok", kit.name));
        availableFor(player);  // refresh the claim button state
    }

    // ---------------- catalog push / availability ----------------

    /** All kits to one panel user (editor view). */
    public static void sendKits(ServerPlayer player) {
        List<S2CKits.KitDto> out = new ArrayList<>();
        for (PlayerStore.Kit k : PlayerStore.get(player.server).kits()) {
            // allowedRanks is copied into a new list, and only the item count is sent, not the
            // stacks themselves.
            out.add(new S2CKits.KitDto(k.id, k.name, k.icon, k.cooldownSec, k.oneTime,
                    k.accessMode, new ArrayList<>(k.allowedRanks), k.items.size()));
        }
        Net.sendV5(player, new S2CKits(out));
    }

    /** Per-player availability — what the claim panel shows. */
    public static void availableFor(ServerPlayer player) {
        List<S2CKitsAvail.KitAvailDto> out = new ArrayList<>();
        // When unlicensed or with the module off, an empty list is still sent, which empties the
        // client's claim panel.
        if (LicenseGate.isValid() && AdminServerState.config().moduleKits()) {
            MinecraftServer server = player.server;
            PlayerStore store = PlayerStore.get(server);
            UUID uuid = player.getUUID();
            // peek is used here while claim uses entryOf; a null entry is treated as having no
            // cooldowns and no claims.
            PlayerStore.PlayerEntry entry = store.peek(uuid);
            long now = System.currentTimeMillis();
            for (PlayerStore.Kit k : store.kits()) {
                if (!hasAccess(server, store, k, uuid)) continue;
                long cdMs = 0;
                boolean claimed = false;
                Long until = entry == null ? null : entry.kitCdUntil.get(k.id);
                if (until != null) {
                    // A MAX_VALUE marker shows as claimed with 0 ms cooldown, and an end time
                    // already in the past clamps to 0.
                    if (until == Long.MAX_VALUE) claimed = true;
                    else cdMs = Math.max(0, until - now);
                }
                out.add(new S2CKitsAvail.KitAvailDto(k.id, k.name, k.icon, cdMs, k.oneTime, claimed));
            }
        }
        Net.sendV5(player, new S2CKitsAvail(out));
    }

    /** Public catalog (no items). */
    public static JsonArray catalogJson(MinecraftServer server) {
        JsonArray arr = new JsonArray();
        for (PlayerStore.Kit k : PlayerStore.get(server).kits()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", k.id);
            o.addProperty("name", k.name);
            o.addProperty("icon", k.icon);
            o.addProperty("cooldown_sec", k.cooldownSec);
            o.addProperty("one_time", k.oneTime);
            o.addProperty("access_mode", (int) k.accessMode);
            arr.add(o);
        }
        return arr;
    }

    // ---------------- purchase grants (PurchaseService) ----------------

    public static boolean systemGrantKit(MinecraftServer server, String targetName, String kitId) {
        if (!LicenseGate.isValid()) return false;
        PlayerStore store = PlayerStore.get(server);
        // Granting requires the kit to be in the catalog. Revoking does not, so the id of a
        // deleted kit can still be revoked.
        if (store.kit(kitId) == null) return false;          // catalog must have it
        UUID uuid = RankService.resolveUuid(server, targetName);
        if (uuid == null) return false;
        // The return value of manualKit is ignored here, so re-granting an owned kit still logs
        // and returns true. Revoke, by contrast, fails when manualKit returns false.
        PurchaseService.manualKit(store.entryOf(uuid), kitId, true);
        store.touch();
        AdminStore.get(server).log("store", "kit_grant", targetName, kitId);
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) availableFor(online);
        return true;
    }

    public static boolean systemRevokeKit(MinecraftServer server, String targetName, String kitId) {
        if (!LicenseGate.isValid()) return false;
        PlayerStore store = PlayerStore.get(server);
        UUID uuid = RankService.resolveUuid(server, targetName);
        if (uuid == null) return false;
        PlayerStore.PlayerEntry entry = store.peek(uuid);
        if (entry == null || !PurchaseService.manualKit(entry, kitId, false)) return false;
        store.touch();
        AdminStore.get(server).log("store", "kit_revoke", targetName, kitId);
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) availableFor(online);
        return true;
    }

    // ---------------- internals ----------------

    private static boolean hasAccess(MinecraftServer server, PlayerStore store,
                                     PlayerStore.Kit kit, UUID uuid) {
        // applyMeta clamps accessMode to 0..2, so the default branch only catches stored values
        // outside that range.
        return switch (kit.accessMode) {
            case 0 -> true;                                   // all
            case 1 -> {                                       // by rank
                PlayerStore.Rank r = RankService.rankOf(server, uuid);
                // A player with no rank never qualifies, even when the kit allows every listed
                // rank.
                yield r != null && kit.allowedRanks.contains(r.id);
            }
            case 2 -> {                                       // owned per-player
                PlayerStore.PlayerEntry entry = store.peek(uuid);
                yield entry != null && entry.ownedKits.contains(kit.id);
            }
            default -> false;
        };
    }

    /** Main inventory + armour + offhand, capped at 45 kit items. */
    private static List<ItemStack> captureInventory(ServerPlayer player) {
        ArrayList<ItemStack> out = new ArrayList<>();
        Inventory inv = player.getInventory();
        collect(out, inv.items);
        collect(out, inv.armor);
        collect(out, inv.offhand);
        return out;
    }

    private static void collect(List<ItemStack> out, List<ItemStack> src) {
        for (ItemStack s : src) {
            // The cap is checked before each add against the shared out list, so it spans all
            // three source lists.
            if (out.size() >= PlayerStore.MAX_KIT_ITEMS) return;
            if (s != null && !s.isEmpty()) out.add(s.copy());
        }
    }

    private static void applyMeta(PlayerStore.Kit kit, C2SKitAction msg) {
        String name = msg.name() == null ? "" : msg.name().trim();
        // A blank name leaves the current name unchanged. Only an edit can reach here with a blank
        // name, because creation rejects it earlier.
        if (!name.isEmpty()) kit.name = clampStr(name, 24);
        String icon = msg.iconItem() == null ? "" : msg.iconItem().trim();
        // A blank icon resets to a chest, and any other icon is trimmed and cut to 64 characters.
        kit.icon = icon.isEmpty() ? "minecraft:chest" : clampStr(icon, 64);
        // The cooldown is clamped to 0..604800 s (seven days): -5 becomes 0 and 1,000,000 becomes
        // 604800.
        kit.cooldownSec = Math.max(0, Math.min(604_800, msg.cooldownSec()));
        kit.oneTime = msg.oneTime();
        kit.accessMode = (byte) Math.max(0, Math.min(2, msg.accessMode()));
        // Allowed ranks are replaced rather than merged. Each rank must match the slug pattern,
        // and past 16 entries the extras are dropped without notice.
        kit.allowedRanks.clear();
        if (msg.allowedRanks() != null) {
            for (String r : msg.allowedRanks()) {
                if (r != null && SLUG_OK.matcher(r).matches() && kit.allowedRanks.size() < 16) {
                    kit.allowedRanks.add(r);
                }
            }
        }
    }

    private static void afterKitChange(MinecraftServer server, ServerPlayer editor) {
        // This runs after every successful create, edit or delete, so each open panel and claim
        // view matches the store.
        AdminService.pushKitCatalog(server);
        sendKits(editor);                      // fresh editor list
        for (ServerPlayer p : server.getPlayerList().getPlayers()) availableFor(p);
    }

    /**
     * Lowercase letters, digits and underscore only, 1 to 16 characters; the same pattern checks
     * both kit ids and rank ids.
     */
    private static final Pattern SLUG_OK =
            Pattern.compile("[a-z0-9_]{1,16}");

    private static String slugOf(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
            else if (c == ' ' || c == '_' || c == '-') sb.append('_');
            // Output stops at 16 characters, matching the upper bound of SLUG_OK. Dropped
            // characters are not counted, so a name with punctuation can still collect 16 valid
            // ones.
            if (sb.length() == 16) break;
        }
        return sb.toString();
    }

    private static String clampStr(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        // The string is trimmed before the length check, so surrounding spaces never use up the
        // limit.
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static boolean license(ServerPlayer player) {
        if (LicenseGate.isValid()) return true;
        // Unlicensed editors receive both a license-off packet and a "disabled" result.
        Net.send(player, new S2CLicense(false));
        Net.send(player, new S2CResult(false, "disabled"));
        return false;
    }

    private static void result(ServerPlayer player, boolean ok, String msgKey) {
        Net.send(player, new S2CResult(ok, msgKey));
    }

}
