/*
 * Registers seven argument-free player commands: heal, feed, swap the held item onto the head,
 * open the ender chest, open a portable crafting grid, teleport to the last death point, and
 * toggle flight. Each handler first calls guard. It needs a player source, a licensed and enabled
 * perks module, and either the command's rank bit or the configured operator level. If guard
 * rejects the call, the player has already been messaged and the handler returns 0. Heal, feed,
 * hat, back and fly confirm with a gray message and return 1, while the two menu commands rely on
 * the opened screen.
 */
package com.zalrono.admin.platform.events;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.perk.Perks;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.PlayerStore;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Команды модуля «Привилегии»: /heal /feed /hat /ec /craft /back /fly.
 * Доступ: ранговый бит команды (RankService.hasCmd) или vanilla-уровень
 * config.minOpLevel. /fly дополнительно требует права на полёт (Perks.flyEligible).
 */
@EventBusSubscriber(modid = "spixyadmin")
public final class CommandEvents {
    private CommandEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // No requires() predicate is attached to any literal, so Brigadier never filters these
        // commands; access is decided only inside each handler through guard.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("heal").executes(CommandEvents::heal));
        dispatcher.register(Commands.literal("feed").executes(CommandEvents::feed));
        dispatcher.register(Commands.literal("hat").executes(CommandEvents::hat));
        dispatcher.register(Commands.literal("ec").executes(CommandEvents::enderchest));
        dispatcher.register(Commands.literal("craft").executes(CommandEvents::craft));
        dispatcher.register(Commands.literal("back").executes(CommandEvents::back));
        dispatcher.register(Commands.literal("fly").executes(CommandEvents::fly));
    }

    /**
     * Fetches the config on every call rather than capturing it at registration, and fails when
     * either the license check or the perks module switch is off.
     */
    private static boolean available() {
        return LicenseGate.isLicensed() && AdminServerState.config().modulePerks();
    }

    /**
     * The rank bit is tried first, and the operator level is only a fallback. For example, with
     * minOpLevel 2 a level-2 operator passes even with no rank bit set.
     */
    private static boolean allowed(ServerPlayer p, int bit) {
        if (RankService.hasCmd(p.server, p.getUUID(), bit)) return true;
        return p.hasPermissions(AdminServerState.config().minOpLevel());
    }

    /** Общий префикс каждой команды: игрок + доступность модуля + право. null = команда отклонена. */
    private static ServerPlayer guard(CommandContext<CommandSourceStack> ctx, int bit) {
        // Returns null for non-player sources such as the console, so these commands only work for
        // players.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) return null;
        // The module check comes before the permission check, so when the module is off even
        // permitted players see "unavailable" rather than "no_access".
        if (!available()) {
            deny(p, "unavailable");
            return null;
        }
        if (!allowed(p, bit)) {
            deny(p, "no_access");
            return null;
        }
        return p;
    }

    /**
     * Both deny and ok look up keys under the same prefix, so deny(p, "no_death") shows the
     * translation "spixyadmin.perk.no_death" in red, and ok shows its key in gray.
     */
    private static void deny(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("spixyadmin.perk." + key).withStyle(ChatFormatting.RED));
    }

    private static void ok(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("spixyadmin.perk." + key).withStyle(ChatFormatting.GRAY));
    }

    // ── /heal ──
    private static int heal(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = guard(ctx, Perks.HEAL);
        if (p == null) return 0;
        // Sets health to the current maximum, food level and saturation to 20, and puts out fire;
        // status effects are left as they are.
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(20f);
        p.clearFire();
        ok(p, "healed");
        return 1;
    }

    // ── /feed ──
    private static int feed(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = guard(ctx, Perks.FEED);
        if (p == null) return 0;
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(20f);
        ok(p, "fed");
        return 1;
    }

    // ── /hat: обмен предметом в руке с головой (слот HEAD ↔ главная рука) ──
    private static int hat(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = guard(ctx, Perks.HAT);
        if (p == null) return 0;
        // Both stacks are copied before either slot is written, so the head write cannot change
        // the stack going back to the hand. With an empty hand, the helmet moves to the hand and
        // the head slot is emptied.
        ItemStack inHand = p.getMainHandItem().copy();
        ItemStack worn = p.getItemBySlot(EquipmentSlot.HEAD).copy();
        p.setItemSlot(EquipmentSlot.HEAD, inHand);
        p.setItemInHand(InteractionHand.MAIN_HAND, worn);
        ok(p, "hat");
        return 1;
    }

    // ── /ec: открыть СВОЙ эндер-сундук ──
    private static int enderchest(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = guard(ctx, Perks.EC);
        if (p == null) return 0;
        // The three-row chest view is backed directly by the caller's own ender chest container,
        // so moved items land there. No confirmation message is sent.
        p.openMenu(new SimpleMenuProvider((wId, inv, u) -> ChestMenu.threeRows(wId, inv, p.getEnderChestInventory()),
                Component.translatable("container.enderchest")));
        return 1;
    }

    // ── /craft: переносной крафт без крафт-стола ──
    private static int craft(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = guard(ctx, Perks.CRAFT);
        if (p == null) return 0;
        // The menu is tied to the player's position, so the grid crafts and returns its items on
        // close; stillValid is always true, so no crafting table has to stay nearby for it to
        // remain open.
        p.openMenu(new SimpleMenuProvider(
                (wId, inv, u) -> new CraftingMenu(wId, inv,
                        ContainerLevelAccess.create(p.serverLevel(), p.blockPosition())) {
                    @Override
                    public boolean stillValid(Player player) { return true; }
                },
                Component.translatable("container.crafting")));
        return 1;
    }

    // ── /back: последняя точка смерти (PlayerStore.DeathPoint) ──
    private static int back(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = guard(ctx, Perks.BACK);
        if (p == null) return 0;
        // The entry's death field holds the stored point, and its dim() string is parsed back into
        // a dimension key before the teleport.
        PlayerStore store = PlayerStore.get(p.server);
        PlayerStore.PlayerEntry e = store.entryOf(p.getUUID());
        PlayerStore.DeathPoint d = e.death;
        if (d == null) {
            deny(p, "no_death");
            return 0;
        }
        // tryParse yields null for a malformed id, and getLevel yields null for a dimension this
        // server does not have. Both cases give the same no_death message and keep the stored
        // point.
        ResourceLocation dim = ResourceLocation.tryParse(d.dim());
        ServerLevel t = dim == null ? null : p.server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        if (t == null) {
            deny(p, "no_death");
            return 0; // измерение смерти не найдено — точка не сбрасывается
        }
        // Flooring before the shift maps negative positions correctly. For x = -0.5, floor gives
        // -1 and -1 >> 4 is chunk -1, whereas a plain cast would give 0 and chunk 0.
        t.getChunk((int) Math.floor(d.x()) >> 4, (int) Math.floor(d.z()) >> 4); // подгрузить чанк цели
        // The current yaw and pitch are kept. The point is cleared and marked changed only after
        // the teleport call, so a second /back answers no_death.
        p.teleportTo(t, d.x(), d.y(), d.z(), p.getYRot(), p.getXRot());
        e.death = null;
        store.touch();
        ok(p, "back");
        return 1;
    }

    // ── /fly: переключение полёта, включить можно только при Perks.flyEligible ──
    private static int fly(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = guard(ctx, Perks.FLY);
        if (p == null) return 0;
        // The game-mode check comes before the toggle, so creative and spectator players can
        // neither enable nor disable flight through this command.
        if (p.isCreative() || p.isSpectator()) {
            deny(p, "fly_gamemode");
            return 0;
        }
        // Turning flight off skips the eligibility check, so a player who has lost eligibility can
        // still switch it off; eligibility is tested only when enabling.
        if (Perks.isFlying(p.getUUID())) {
            Perks.revokeFly(p);
            ok(p, "fly_off");
            return 1;
        }
        if (!Perks.flyEligible(p)) {
            deny(p, "fly_need_claim");
            return 0;
        }
        Perks.grantFly(p);
        ok(p, "fly_on");
        return 1;
    }
}
