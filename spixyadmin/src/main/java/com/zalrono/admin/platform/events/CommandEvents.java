/*
 * Registers seven player perk commands (heal, feed, hat, ender chest, portable crafting, return to
 * death point, fly) and keeps them in step with the commands and perks module toggles. Each
 * dispatcher's registration is remembered so that refresh, also run on every datapack sync, can
 * reconcile the existing tree again and resend it to online players only when reconcile reports a
 * change. Every handler starts with guard, which checks availability before permission and returns
 * null after sending a red translated message. Handlers return 1 when the perk ran and 0 when it
 * was refused.
 */
package com.zalrono.admin.platform.events;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.perk.Perks;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers the in-game perk commands (heal/feed/hat/ec/craft/back/fly), toggled by the commands and perks modules. */
@EventBusSubscriber(modid = "spixyadmin")
public final class CommandEvents {
    private CommandEvents() {}

    /**
     * Keyed by dispatcher identity with weak keys, so an entry can be dropped once nothing else
     * references its dispatcher. WeakHashMap is not thread-safe, so every read and write below
     * locks the map.
     */
    private static final Map<CommandDispatcher<CommandSourceStack>, PerkCommandRegistration<CommandSourceStack>> registrations =
            new WeakHashMap<>();

    /**
     * Lowest priority makes this run after the handlers of higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // Map.of throws on a duplicate command name. Which of these entries end up in the tree is
        // left to reconcile and the current toggle state.
        var registration = new PerkCommandRegistration<CommandSourceStack>(Map.of(
                "heal", CommandEvents::heal,
                "feed", CommandEvents::feed,
                "hat", CommandEvents::hat,
                "ec", CommandEvents::enderchest,
                "craft", CommandEvents::craft,
                "back", CommandEvents::back,
                "fly", CommandEvents::fly));
        synchronized (registrations) {
            registrations.put(dispatcher, registration);
        }
        // The boolean result is ignored here. A freshly built tree has not been sent yet, so there
        // is nothing to resend.
        registration.reconcile(dispatcher, commandsEnabled());
    }

    /// Reconciles the already-built command tree with the module toggles and resends it to players if it changed.
    public static void refresh(MinecraftServer server) {
        var dispatcher = server.getCommands().getDispatcher();
        PerkCommandRegistration<CommandSourceStack> registration;
        synchronized (registrations) {
            // Null when the server's current dispatcher never passed through onRegisterCommands.
            // In that case refresh does nothing.
            registration = registrations.get(dispatcher);
        }
        // Resending is skipped when reconcile reports no change, so an unchanged toggle state
        // costs no packets.
        if (registration != null && registration.reconcile(dispatcher, commandsEnabled())) {
            for (var player : server.getPlayerList().getPlayers()) {
                server.getCommands().sendCommands(player);
            }
        }
    }
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Toggle changes take effect whenever datapacks sync, without a separate refresh call.
        refresh(event.getPlayerList().getServer());
    }

    private static boolean commandsEnabled() {
        // Both modules must be on. Turning either one off removes all seven commands together.
        return AdminServerState.config().moduleCommands() && AdminServerState.config().modulePerks();
    }

    /* ---------------- gating (CMD bit OR configured op level) ---------------- */

    private static boolean available() {
        // Both the licence check and the module toggles must pass; failing either gives
        // "unavailable" before any permission check.
        return LicenseGate.isLicensed() && commandsEnabled();
    }

    /**
     * A rank's command bit grants access on its own. Otherwise the player needs at least the
     * configured operator level.
     */
    private static boolean allowed(ServerPlayer p, int cmdBit) {
        if (RankService.hasCmd(p.server, p.getUUID(), cmdBit)) return true;
        return p.hasPermissions(AdminServerState.config().minOpLevel());
    }

    /** Returns the player if the command may run, else null (after sending a localized deny). */
    private static ServerPlayer guard(CommandContext<CommandSourceStack> ctx, int cmdBit) throws CommandSyntaxException {
        // Throws CommandSyntaxException for a source that is not a player, such as the console. So
        // the availability and permission messages only ever go to players.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        if (!available()) {
            deny(p, "unavailable");
            return null;
        }
        if (!allowed(p, cmdBit)) {
            deny(p, "no_access");
            return null;
        }
        return p;
    }

    private static void deny(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("spixyadmin.perk." + key).withStyle(ChatFormatting.RED));
    }

    private static void ok(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("spixyadmin.perk." + key).withStyle(ChatFormatting.GRAY));
    }

    /* ---------------- commands ---------------- */

    private static int heal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.HEAL);
        if (p == null) return 0;
        p.setHealth(p.getMaxHealth());
        // 20 is a full hunger bar, and the same value is used for saturation.
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(20f);
        p.clearFire();
        ok(p, "healed");
        return 1;
    }

    private static int feed(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.FEED);
        if (p == null) return 0;
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(20f);
        ok(p, "fed");
        return 1;
    }

    private static int hat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.HAT);
        if (p == null) return 0;
        // Both stacks are copied before either slot is written, so the swap never reads an already
        // replaced slot. For example, with an empty head slot the held item moves to the head and
        // the hand ends up empty.
        ItemStack hand = p.getMainHandItem().copy();
        ItemStack head = p.getItemBySlot(EquipmentSlot.HEAD).copy();
        p.setItemSlot(EquipmentSlot.HEAD, hand);
        p.setItemInHand(InteractionHand.MAIN_HAND, head);
        ok(p, "hat");
        return 1;
    }

    private static int enderchest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.EC);
        if (p == null) return 0;
        // A three-row chest menu shown over the player's own ender chest contents, with the
        // vanilla ender chest title.
        p.openMenu(new SimpleMenuProvider(
                (id, inventory, player) -> ChestMenu.threeRows(id, inventory, p.getEnderChestInventory()),
                Component.translatable("container.enderchest")));
        return 1;
    }

    private static int craft(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.CRAFT);
        if (p == null) return 0;
        // The menu is anchored at the player's current block position.
        p.openMenu(new SimpleMenuProvider(
                (id, inventory, player) -> new CraftingMenu(id, inventory,
                        ContainerLevelAccess.create(p.serverLevel(), p.blockPosition())) {
                    // Returning true keeps the menu open even though no crafting table exists at
                    // that position. Vanilla validity would require one nearby.
                    @Override
                    public boolean stillValid(Player player) { return true; }
                },
                Component.translatable("container.crafting")));
        return 1;
    }

    private static int back(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.BACK);
        if (p == null) return 0;
        var store = PlayerStore.get(p.server);
        var entry = store.entryOf(p.getUUID());
        PlayerStore.DeathPoint dp = entry.death;
        if (dp == null) {
            deny(p, "no_death");
            return 0;
        }
        // A malformed stored id gives null, and so does a dimension the server no longer has. Both
        // end in the same no_death reply as a missing death point.
        ResourceLocation dimId = ResourceLocation.tryParse(dp.dim());
        ServerLevel level = dimId == null ? null
                : p.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
        if (level == null) {
            deny(p, "no_death");
            return 0;
        }
        // Flooring before the shift picks the right chunk for negative coordinates. For example, x
        // = -0.5 floors to -1, which is chunk -1, whereas a plain int cast would give 0 and chunk
        // 0.
        level.getChunk((int) Math.floor(dp.x()) >> 4, (int) Math.floor(dp.z()) >> 4); // load the target chunk
        p.teleportTo(level, dp.x(), dp.y(), dp.z(), p.getYRot(), p.getXRot());
        // Clearing the point after teleporting means each recorded death can be returned to only
        // once. touch then records the change in the store.
        entry.death = null;
        store.touch();
        ok(p, "back");
        return 1;
    }

    private static int fly(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.FLY);
        if (p == null) return 0;
        // Creative and spectator modes already allow flight, so toggling is refused there instead
        // of overriding their abilities.
        if (p.isCreative() || p.isSpectator()) {
            deny(p, "fly_gamemode");
            return 0;
        }
        // The command toggles: if fly is already on it is switched off, and no eligibility check
        // is needed for that.
        if (Perks.isFlying(p.getUUID())) {
            Perks.revokeFly(p);
            ok(p, "fly_off");
            return 1;
        }
        // Turning fly on additionally requires Perks.flyEligible. A refusal is reported as the
        // fly_need_claim message.
        if (!Perks.flyEligible(p)) {
            deny(p, "fly_need_claim");
            return 0;
        }
        Perks.grantFly(p);
        ok(p, "fly_on");
        return 1;
    }
}
