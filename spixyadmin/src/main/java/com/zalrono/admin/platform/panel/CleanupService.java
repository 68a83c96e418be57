/*
 * Removes dropped items and eligible mobs from the entity index over many ticks, or in preview
 * mode only counts them. start builds a Job that holds a sweep over EntityIndex and the cleanup
 * policy. tick advances the sweep with a budget derived from the server's average tick time.
 * finish logs the totals and, for real runs, tells players and NotifyService. A finished job stays
 * stored with reported set, so status keeps showing its final figures until the next start or
 * reset.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.core.cleanup.BoundedSweep;
import com.zalrono.admin.core.cleanup.CleanupPolicy;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.store.AdminStore;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;

public final class CleanupService {
    /**
     * After finish this still holds the last job with reported set to true, which running treats
     * as idle.
     */
    private static Job job;

    private static final class Job {
        final BoundedSweep<Entity> sweep = EntityIndex.sweep();
        final CleanupPolicy policy;
        final boolean items;
        final boolean mobs;
        final boolean preview;
        final boolean automatic;
        final String by;
        /**
         * Captured when the Job is built, so elapsed time counts from start.
         */
        final long started = System.nanoTime();
        int itemCount;
        int mobCount;
        long elapsedMs;
        boolean reported;

        Job(CleanupPolicy policy, boolean items, boolean mobs, boolean preview,
            boolean automatic, String by) {
            this.policy = policy;
            this.items = items;
            this.mobs = mobs;
            this.preview = preview;
            this.automatic = automatic;
            this.by = by;
        }
    }

    public record Status(boolean running, boolean preview, boolean cancelled, int checked,
                         int items, int mobs, long elapsedMs) {}

    public static boolean running() { return job != null && !job.reported; }
    public static void reset() { job = null; }

    public static boolean start(MinecraftServer server, boolean items, boolean mobs,
                                boolean preview, boolean automatic, String by) {
        // A start with neither items nor mobs selected is refused, as is one while a job is still
        // unreported.
        if (running() || (!items && !mobs)) return false;
        // The store's own policy applies only when AdminServerState.pro() is true; otherwise
        // CleanupPolicy.DEFAULT is used.
        job = new Job(AdminServerState.pro() ? AdminStore.get(server).cleanupPolicy()
                : CleanupPolicy.DEFAULT, items, mobs, preview, automatic, by);
        AdminStore.get(server).log(by, preview ? "cleanup_preview" : "cleanup_start",
                items && mobs ? "items+mobs" : items ? "items" : "mobs",
                "speed=" + job.policy.speed());
        return true;
    }

    public static void cancel(MinecraftServer server, String by) {
        if (!running()) return;
        job.sweep.cancel();
        // The log records the canceller as actor and the job's starter as target; finish runs at
        // once, so the next tick sees running() as false.
        AdminStore.get(server).log(by, "cleanup_cancel", job.by, "");
        finish(server, job);
    }

    public static void tick(MinecraftServer server) {
        if (!running()) return;
        Job current = job;
        // Average tick time comes in nanoseconds and is converted to milliseconds, so 50,000,000
        // ns becomes 50.0F for the policy's budget.
        current.sweep.tick(current.policy.budget(server.getAverageTickTimeNanos() / 1_000_000F),
                System::nanoTime, entity -> visit(server, current, entity));
        if (current.sweep.done()) finish(server, current);
    }

    private static boolean visit(MinecraftServer server, Job current, Entity entity) {
        // Entities that are removed, belong to another server, or are no longer the entity their
        // level holds under their id are skipped.
        if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)
                || level.getServer() != server || level.getEntity(entity.getId()) != entity) return false;
        if (entity instanceof ItemEntity item && current.items) {
            // An item counts as custom if it or its stack has a custom name, is enchanted or
            // damageable, or carries any component changes; allowsItem decides using this flag and
            // the item's age.
            boolean custom = item.hasCustomName() || item.getItem().has(DataComponents.CUSTOM_NAME)
                    || item.getItem().isEnchanted() || item.getItem().isDamageableItem()
                    || !item.getItem().getComponentsPatch().isEmpty();
            if (!current.policy.allowsItem(item.getAge(), custom)) return false;
            // In preview the item stays in the world and is only counted.
            if (!current.preview) item.discard();
            current.itemCount++;
            return true;
        }
        // Mobs are taken only when mob cleanup was selected and canRemoveMob allows them.
        if (entity instanceof Mob mob && current.mobs && canRemoveMob(mob)) {
            if (!current.preview) mob.discard();
            current.mobCount++;
            return true;
        }
        return false;
    }

    /**
     * Named, leashed, persistent, riding or ridden mobs are kept, along with villagers and tamed
     * animals or horses.
     */
    public static boolean canRemoveMob(Mob mob) {
        return !mob.hasCustomName() && !mob.isLeashed() && !mob.isPersistenceRequired()
                && !mob.isPassenger() && !mob.isVehicle()
                && !(mob instanceof AbstractVillager)
                && !(mob instanceof TamableAnimal tamable && tamable.isTame())
                && !(mob instanceof AbstractHorse horse && horse.isTamed());
    }

    private static void finish(MinecraftServer server, Job current) {
        current.reported = true;
        // Elapsed time is at least 1 ms, so a sweep that finishes within the same millisecond
        // reports 1.
        current.elapsedMs = Math.max(1, (System.nanoTime() - current.started) / 1_000_000L);
        AdminStore.get(server).log(current.by, current.preview ? "cleanup_preview_done" : "cleanup_done",
                "items=" + current.itemCount + ", mobs=" + current.mobCount,
                "checked=" + current.sweep.checked() + ", ms=" + current.elapsedMs
                        + ", cancelled=" + current.sweep.cancelled());
        // Preview runs only log; real runs message every online player and push a notification.
        if (!current.preview) {
            MutableComponent message = Component.translatable(current.sweep.cancelled()
                    ? "spixyadmin.msg.cleanup_stopped" : "spixyadmin.msg.cleaned",
                    current.itemCount, current.mobCount);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) player.sendSystemMessage(message);
            // Automatic runs send the item and mob counts; manual runs send the item count and who
            // started the run.
            NotifyService.push(server, current.automatic ? "autoclean" : "cleaned",
                    String.valueOf(current.itemCount),
                    current.automatic ? String.valueOf(current.mobCount) : current.by);
        }
    }

    public static Status status() {
        if (job == null) return new Status(false, false, false, 0, 0, 0, 0);
        // Elapsed time runs live until finish and is then frozen at the recorded value.
        return new Status(running(), job.preview, job.sweep.cancelled(), job.sweep.checked(),
                job.itemCount, job.mobCount, job.reported ? job.elapsedMs
                : (System.nanoTime() - job.started) / 1_000_000L);
    }

    private CleanupService() {}
}
