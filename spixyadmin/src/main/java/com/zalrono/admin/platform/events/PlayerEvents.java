/*
 * Hooks the player lifecycle. On death it records statistics. For ranks with keepInventory, it
 * snapshots inventory and experience into the player store and commits it to disk before wiping
 * the originals. The snapshot is reapplied on the post-death clone, or at login if still pending.
 * Experience pickups and mob drops are scaled by rank percentages above 100. Login and logout
 * broadcast rank messages, logout clears per-player state in four services, and each server-side
 * player tick drives the flight checks.
 */
package com.zalrono.admin.platform.events;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.perk.Perks;
import com.zalrono.admin.platform.player.ChatService;
import com.zalrono.admin.platform.player.PlayerPanelService;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.report.ReportService;
import com.zalrono.admin.platform.stats.StatsService;
import com.zalrono.admin.platform.store.AtomicNbt;
import com.zalrono.admin.platform.store.PlayerStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Жизненный цикл игрока: смерть, keepInventory, респаун, опыт, дроп мобов, вход/выход и тик.
 * При входе сначала восстанавливается отложенный инвентарь (при ошибке записи игрок отключается),
 * затем — оповещения.
 */
@EventBusSubscriber(modid = "spixyadmin")
public final class PlayerEvents {
    private PlayerEvents() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            PlayerPanelService.onDeath(sp);
            // любая смерть идёт в статистику; PvP-смерть (убийца — другой игрок) учитывается дополнительно
            StatsService.onAnyDeath(sp);
            // Excludes kills where the causing entity is the victim, so a self-inflicted kill
            // counts only as an ordinary death.
            if (e.getSource().getEntity() instanceof ServerPlayer killer && !killer.getUUID().equals(sp.getUUID())) {
                StatsService.onPvpDeath(sp, killer);
                ReportService.onPvpDeath(sp, killer);
            }
            return;
        }
    }

    /**
     * keepInventory по рангу: инвентарь и опыт кладутся в pending-restore и фиксируются на диске
     * до очистки оригинала; если запись не удалась — смерть отменяется. Восстановление — при
     * клонировании после смерти или при входе.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeathKeepInv(LivingDeathEvent e) {
        // Lowest priority lets any other handler cancel the death first. A cancelled death keeps
        // its items and takes no snapshot.
        if (e.isCanceled()) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!LicenseGate.isLicensed() || !AdminServerState.config().modulePerks()) return;
        if (!RankService.keepInv(sp.server, sp.getUUID())) return;
        var inv = sp.getInventory();
        PlayerStore store = PlayerStore.get(sp.server);
        // committed is the store's serialized state before the pending entry is added, and is what
        // rollback receives if the disk write fails.
        CompoundTag committed = store.save(new CompoundTag(), sp.registryAccess());
        CompoundTag pending = new CompoundTag();
        // These four keys must match the ones restorePending reads (Inventory, XpLevel, XpTotal,
        // XpProgress); renaming one side silently restores nothing for that field.
        pending.put("Inventory", inv.save(new ListTag()));
        pending.putInt("XpLevel", sp.experienceLevel);
        pending.putInt("XpTotal", sp.totalExperience);
        pending.putFloat("XpProgress", sp.experienceProgress);
        store.entryOf(sp.getUUID()).pendingRestore = pending;
        store.touch();
        try {
            store.commit(sp.server); // pending должен лечь на диск до очистки инвентаря
        } catch (Exception ex) {
            PlayerStore.rollback(sp.server, committed);
            e.setCanceled(true);
            // Cancelling the death would otherwise leave the player alive at the health the death
            // occurred with, so it is raised to at least 1.
            sp.setHealth(Math.max(1f, sp.getHealth()));
            ZalronoAdmin.LOG.error("[Zalrono Admin] keepInventory commit failed; death cancelled: {}", ex.toString());
            return;
        }
        // Once cleared here, the items and experience exist only in the pending snapshot until a
        // restore applies them.
        inv.clearContent();
        sp.experienceLevel = 0;
        sp.experienceProgress = 0f;
        sp.totalExperience = 0;
    }

    /** Восстановление отложенного инвентаря на клоне после смерти. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        // Clone also fires for non-death copies, such as leaving the End; this filter limits
        // restores to post-death clones.
        if (!e.isWasDeath()) return;
        if (e.getEntity() instanceof ServerPlayer sp) restorePending(sp);
    }

    private static void restorePending(ServerPlayer sp) {
        // A player who logs in while dead skips the restore, and the snapshot stays pending until
        // the clone after respawn.
        if (!sp.isAlive()) return;
        PlayerStore store = PlayerStore.get(sp.server);
        PlayerStore.PlayerEntry pe = store.peek(sp.getUUID());
        if (pe == null || pe.pendingRestore == null) return;
        CompoundTag pend = pe.pendingRestore;
        // Clearing first makes the snapshot replace what the entity holds instead of merging with
        // it. So a repeat restore after a failed commit replaces items rather than duplicating
        // them.
        sp.getInventory().clearContent();
        sp.getInventory().load(pend.getList("Inventory", Tag.TAG_COMPOUND));
        sp.experienceLevel = pend.getInt("XpLevel");
        sp.totalExperience = pend.getInt("XpTotal");
        sp.experienceProgress = pend.getFloat("XpProgress");
        // синхронизируем восстановленные слоты с клиентом
        sp.inventoryMenu.broadcastChanges();
        try {
            // сразу пишем файл игрока с восстановленным инвентарём, затем снимаем pending
            Path pdat = sp.server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                    .resolve(sp.getStringUUID() + ".dat");
            // The player file is written before pending is cleared. If this write fails, the
            // pending entry is untouched and the restore is retried later.
            AtomicNbt.write(sp.saveWithoutId(new CompoundTag()), pdat);
            pe.pendingRestore = null;
            store.touch();
            try {
                store.commit(sp.server);
            } catch (Exception commitEx) {
                pe.pendingRestore = pend; // pending остаётся в памяти до следующей попытки
                throw commitEx;
            }
        } catch (Exception ex) {
            // запись не удалась: отключаем игрока, pending остаётся в памяти
            ZalronoAdmin.LOG.error("[Zalrono Admin] keepInventory restore pending: {}", ex.toString());
            // After the disconnect, the next login calls restorePending again against the pending
            // entry still held in memory.
            sp.connection.disconnect(Component.literal(
                "Не удалось сохранить восстановленный инвентарь. Повторите вход после проверки диска сервера."));
        }
    }

    /** Множитель подбираемого опыта по рангу (в процентах): значение орба умножается на процент. */
    @SubscribeEvent
    public static void onXpPickup(PlayerXpEvent.PickupXp e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!LicenseGate.isLicensed() || !AdminServerState.config().modulePerks()) return;
        // Only percentages above 100 apply, so a rank cannot reduce experience.
        int pct = RankService.xpMultPct(sp.server, sp.getUUID());
        if (pct <= 100) return;
        ExperienceOrb orb = e.getOrb();
        // Long arithmetic avoids int overflow, and the result is clamped between 1 and
        // Integer.MAX_VALUE. For example, a 7-point orb at 150% becomes 7*150/100 = 10 by integer
        // division.
        orb.value = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (long) orb.value * pct / 100L));
    }

    /** Умножение дропа мобов по рангу (в процентах), убитых игроком. */
    @SubscribeEvent
    public static void onMobDrops(LivingDropsEvent e) {
        // Player deaths are skipped, and only kills whose causing entity is a server player are
        // scaled.
        if (e.getEntity() instanceof Player) return; // дроп игроков не трогаем
        if (!(e.getSource().getEntity() instanceof ServerPlayer sp)) return;
        if (!LicenseGate.isLicensed() || !AdminServerState.config().modulePerks()) return;
        int pct = RankService.dropMultPct(sp.server, sp.getUUID());
        if (pct <= 100) return;
        Collection<ItemEntity> drops = e.getDrops();
        if (drops.isEmpty()) return;
        RandomSource rnd = e.getEntity().getRandom();
        // For pct 250, full = 1 and frac = 50, so each original drop gets one copy plus a 50%
        // chance of a second. For pct 130, full = 0 and there is a 30% chance of one copy.
        int full = (pct - 100) / 100;   // целое число лишних копий
        int frac = (pct - 100) % 100;   // дробный остаток — шанс ещё одной
        List<ItemEntity> extra = new ArrayList<>();
        // Copies are collected in extra and added after the loop. Because the loop walks a
        // snapshot, copies are never multiplied again and drops is not modified while it is being
        // iterated.
        for (ItemEntity orig : new ArrayList<>(drops)) {
            int copies = full + (rnd.nextInt(100) < frac ? 1 : 0);
            for (int i = 0; i < copies; i++) {
                var cp = new ItemEntity(orig.level(),
                        orig.getX(), orig.getY(), orig.getZ(), orig.getItem().copy());
                cp.setDefaultPickUpDelay();
                extra.add(cp);
            }
        }
        drops.addAll(extra);
    }

    private static List<ItemStack> copyAll(List<ItemStack> src) {
        List<ItemStack> c = new ArrayList<>(src.size());
        for (ItemStack s : src) c.add(s.copy());
        return c;
    }

    private static void restore(List<ItemStack> into, List<ItemStack> from) {
        // Copies up to the shorter list's length; positions beyond that in into are left as they
        // are.
        for (int i = 0; i < into.size() && i < from.size(); i++) into.set(i, from.get(i));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // The restore runs before the license check, so a pending snapshot is reapplied even while
        // the license is invalid.
        restorePending(sp);
        if (!LicenseGate.isLicensed()) return;
        AdminConfig cfg = AdminServerState.config();
        if (cfg.modulePlayerPanel() && cfg.moduleFriends()) {
            int pending = PlayerStore.get(sp.server).entryOf(sp.getUUID()).friendReqs.size();
            if (pending > 0)
                sp.sendSystemMessage(Component.translatable("spixyadmin.msg.pending_requests", pending));
        }
        // ранговое сообщение о входе
        if (cfg.modulePerks()) {
            String joinMsg = RankService.joinMsg(sp.server, sp.getUUID());
            // An empty rank message means no broadcast. The broadcast reaches every online player,
            // including the one joining.
            if (!joinMsg.isEmpty())
                broadcast(sp.server, colored(joinMsg, RankService.nameColor(sp.server, sp.getUUID())));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // ранговое сообщение о выходе — до очистки состояния сервисов
        if (LicenseGate.isLicensed() && AdminServerState.config().modulePerks()) {
            String leaveMsg = RankService.leaveMsg(sp.server, sp.getUUID());
            if (!leaveMsg.isEmpty())
                broadcast(sp.server, colored(leaveMsg, RankService.nameColor(sp.server, sp.getUUID())));
        }
        Perks.forget(sp.getUUID());
        PlayerPanelService.onLogout(sp.getUUID());
        ChatService.onLogout(sp.getUUID());
        ReportService.onLogout(sp.getUUID());
    }

    /** Полёт: проверка каждый тик на сервере (Perks.flyTick). */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Post-tick events on the client side are dropped, so only server players reach flyTick.
        if (e.getEntity().level().isClientSide()) return;
        if (e.getEntity() instanceof ServerPlayer sp) Perks.flyTick(sp);
    }

    private static MutableComponent colored(String text, int rgb) {
        var c = Component.literal(text); // отрицательный цвет — без окраски
        // withStyle on a MutableComponent changes it in place, so its return value is not needed.
        if (rgb >= 0) c.withStyle(s -> s.withColor(TextColor.fromRgb(rgb)));
        return c;
    }

    private static void broadcast(MinecraftServer srv, Component msg) {
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) p.sendSystemMessage(msg);
    }
}
