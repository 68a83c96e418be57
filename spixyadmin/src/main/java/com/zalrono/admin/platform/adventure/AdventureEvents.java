/*
 * Turns gameplay events into adventure goal progress. Each progress handler passes
 * `AdventureService.advance` a filter on the goal kind and target, plus an amount. Other handlers
 * tick the service every server tick, forget a player on logout, reset on server stop, resend
 * state on respawn, and copy the "PlayerPersisted" data, which holds adventure progress, onto the
 * new player entity on clone.
 */
package com.zalrono.admin.platform.adventure;

import com.zalrono.admin.core.adventure.Adventure;

import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "spixyadmin")
public final class AdventureEvents {
    private AdventureEvents() {}

    /**
     * A target starting with "#" is a tag name compared with each tag's location. Any other target
     * must equal the registry id exactly. For example, "#minecraft:logs" matches any block tagged
     * minecraft:logs, and "minecraft:stone" matches only stone. The tag stream is read only in the
     * "#" case.
     */
    private static boolean matches(String target, String id, Stream<? extends TagKey<?>> tags) {
        return target.startsWith("#")
                ? tags.anyMatch(tag -> tag.location().toString().equals(target.substring(1)))
                : target.equals(id);
    }

    /**
     * LOWEST priority makes this run after listeners with higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        AdventureService.advance(player, goal -> goal.kind() == Adventure.Kind.BREAK
                && matches(goal.target(), String.valueOf(BuiltInRegistries.BLOCK.getKey(event.getState().getBlock())),
                event.getState().getTags()), 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        // Only kills credited to a player count, and a player's own death is ignored.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getEntity() == player) return;
        AdventureService.advance(player, goal -> goal.kind() == Adventure.Kind.KILL
                && matches(goal.target(), String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType())),
                event.getEntity().getType().builtInRegistryHolder().tags()), 1);
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Progress grows by the crafted stack count, so one craft of 4 items adds 4.
        AdventureService.advance(player, goal -> goal.kind() == Adventure.Kind.CRAFT
                && matches(goal.target(), String.valueOf(BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem())),
                event.getCrafting().getTags()), event.getCrafting().getCount());
    }

    @SubscribeEvent
    public static void consumed(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AdventureService.advance(player, goal -> goal.kind() == Adventure.Kind.CONSUME
                && matches(goal.target(), String.valueOf(BuiltInRegistries.ITEM.getKey(event.getItem().getItem())),
                event.getItem().getTags()), 1);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // This runs after every server tick.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) AdventureService.tick(server);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cached service state for the player is dropped by UUID when they log out.
        AdventureService.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        AdventureService.reset();
    }

    /** Carries the persisted player data over to the new player entity. */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The tag is copied rather than shared, so the new entity gets its own compound. If the
        // original had no such key, nothing is copied.
        String key = "PlayerPersisted";
        if (event.getOriginal().getPersistentData().contains(key))
            event.getEntity().getPersistentData().put(key,
                    event.getOriginal().getPersistentData().getCompound(key).copy());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // The adventure state is sent again after a respawn.
        if (event.getEntity() instanceof ServerPlayer player) AdventureService.send(player);
    }
}
