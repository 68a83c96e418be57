/*
 * Tracks each entity that joins a server level, keyed by an increasing sequence number, so cleanup
 * and survey sweeps can walk them in slices. It also keeps a running count of item entities. Join
 * and leave events keep the ordered map, the identity map and the item counter in step. All three
 * are cleared around each server start and stop.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.core.cleanup.BoundedSweep;

import java.util.IdentityHashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spixyadmin")
public final class EntityIndex {
    private EntityIndex() {}

    private static final NavigableMap<Long, Entity> ENTITIES = new TreeMap<>();
    private static final IdentityHashMap<Entity, Long> KEYS = new IdentityHashMap<>();
    private static long sequence;
    private static int items;

    /**
     * Runs at lowest priority and ignores cancelled events, so only joins that earlier handlers
     * let through are recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && !event.isCanceled()) {
            Entity entity = event.getEntity();
            // An entity already tracked keeps its first key and is not counted twice as an item.
            if (KEYS.containsKey(entity)) return;
            long key = ++sequence;
            KEYS.put(entity, key);
            ENTITIES.put(key, entity);
            if (entity instanceof ItemEntity) items++;
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        Long key = KEYS.remove(event.getEntity());
        // The item counter drops only for entities that were tracked, so it keeps matching the
        // tracked item entities.
        if (key != null) {
            ENTITIES.remove(key);
            if (event.getEntity() instanceof ItemEntity) items--;
        }
    }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) { reset(); }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { reset(); }

    /**
     * Static state would otherwise carry over between servers run in the same process.
     */
    private static void reset() {
        ENTITIES.clear();
        KEYS.clear();
        sequence = 0;
        items = 0;
    }

    public static int entities() { return ENTITIES.size(); }
    public static int items() { return items; }
    public static BoundedSweep<Entity> sweep() { return new BoundedSweep<>(ENTITIES); }
}
