/*
 * Adds seven perk root commands to each command dispatcher through a PerkCommandRegistration,
 * which is kept per dispatcher so refresh can reconcile the same one later. Every handler calls
 * guard first. On refusal, guard has already sent a red message and the handler returns 0. On
 * success, the handler replies in gray and returns 1. refresh runs on every datapack sync and from
 * PersonalLicense after a new config is applied. It adds or removes the commands to match the two
 * module flags, and resends the command tree only when reconcile reports a change.
 */
package com.zalrono.admin.platform.events;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zalrono.admin.c;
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
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Регистрирует перк-команды /heal, /feed, /hat, /ec, /craft, /back и /fly.
 * Каждая команда при исполнении проверяет лицензию, модули commands/perks и
 * права игрока; при смене гейта дерево команд пересылается онлайн-игрокам.
 */
@Mod.EventBusSubscriber(modid = "spixyadmin")
public final class CommandEvents {
    private CommandEvents() {}

    /**
     * WeakHashMap is not thread-safe, so every read and write goes through a synchronized block on
     * the map. Weak keys let an entry go once its dispatcher is no longer referenced elsewhere.
     */
    private static final Map<CommandDispatcher<CommandSourceStack>,
            PerkCommandRegistration<CommandSourceStack>> registrations =
            new WeakHashMap<>();

    /**
     * LOWEST priority means handlers at higher priorities run first. If one of them already took a
     * root such as "back", reconcile finds it via getChild and neither registers nor later removes
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        PerkCommandRegistration<CommandSourceStack> registration =
                new PerkCommandRegistration<>(Map.of(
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
        // Registers the roots only when both module flags are on. The return value is not needed
        // here.
        registration.reconcile(dispatcher, commandsEnabled());
    }

    /**
     * Приводит перк-команды в соответствие с текущим гейтом и, если дерево
     * изменилось, пересылает его всем онлайн-игрокам.
     */
    public static void refresh(MinecraftServer server) {
        // The lookup succeeds only if this is the same dispatcher instance stored by
        // onRegisterCommands. Otherwise registration is null and refresh does nothing.
        CommandDispatcher<CommandSourceStack> dispatcher =
                server.m_129892_().m_82094_();
        PerkCommandRegistration<CommandSourceStack> registration;
        synchronized (registrations) {
            registration = registrations.get(dispatcher);
        }
        if (registration != null
                && registration.reconcile(dispatcher, commandsEnabled())) {
            // Resending only after a real change avoids pushing the tree to everyone on each sync.
            for (ServerPlayer player : server.m_6846_().m_11314_())
                server.m_129892_().m_82095_(player);
        }
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Every datapack sync gets a reconcile, so a changed module flag takes effect here as
        // well.
        refresh(event.getPlayerList().m_7873_());
    }

    /**
     * Only this pair of flags decides whether the roots are registered. available() adds c.e() at
     * execution time, so commands can stay registered yet be refused with "unavailable".
     */
    private static boolean commandsEnabled() {
        return AdminServerState.config().moduleCommands()
                && AdminServerState.config().modulePerks();
    }

    /** Гейт доступности: лицензия И модуль. */
    private static boolean available() {
        return c.e() && commandsEnabled();
    }

    /** Authority = ранг, дающий команду {@code need}, ИЛИ уровень оператора minOpLevel. */
    private static boolean allowed(ServerPlayer p, int need) {
        // A rank grant is enough on its own. Without one, the player falls back to the
        // operator-level check against minOpLevel, which is 4 in the default config.
        if (RankService.hasCmd(p.f_8924_, p.m_20148_(), need)) return true;
        return p.m_20310_(AdminServerState.config().minOpLevel());
    }

    /** Общий preflight: игрок + гейты + authority; null при отказе (уже отправлен). */
    private static ServerPlayer guard(CommandContext<CommandSourceStack> ctx,
                                      int need) throws CommandSyntaxException {
        // A CommandSyntaxException raised while getting the player propagates to Brigadier rather
        // than being turned into a deny message.
        ServerPlayer p = ctx.getSource().m_81375_();
        // Availability is checked before authority, so while the feature is off even players
        // without access see "unavailable", not "no_access".
        if (!available()) { deny(p,"unavailable"); return null; }
        if (!allowed(p, need)) { deny(p,"no_access"); return null; }
        return p;
    }

    private static void deny(ServerPlayer p, String key) {
        // The key becomes a translation key, e.g. "no_death" gives spixyadmin.perk.no_death
        // rendered in red.
        p.m_213846_(Component.m_237115_("spixyadmin.perk." + key)
                .m_130940_(ChatFormatting.RED));
    }

    private static void ok(ServerPlayer p, String key) {
        p.m_213846_(Component.m_237115_("spixyadmin.perk." + key)
                .m_130940_(ChatFormatting.GRAY));
    }

    // ---- /heal (cmd 1): HP=max, голод=max, насыщение=max, тушение ----

    private static int heal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A null from guard means the message was already sent, and 0 tells Brigadier the command
        // failed.
        ServerPlayer p = guard(ctx, Perks.HEAL); if (p == null) return 0;
        p.m_21153_(p.m_21233_());
        p.m_36324_().m_38705_(20);
        p.m_36324_().m_38717_(20f);
        p.m_20095_();                      // extinguish
        ok(p,"healed");
        return 1;
    }

    // ---- /feed (cmd 2): голод=max, saturation=max ----

    private static int feed(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.FEED); if (p == null) return 0;
        p.m_36324_().m_38705_(20);
        p.m_36324_().m_38717_(20f);
        ok(p,"fed");
        return 1;
    }

    // ---- /hat (cmd 4): предмет из руки -> голова, шапка из головы в руку ----

    private static int hat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.HAT); if (p == null) return 0;
        // Both stacks are copied before either slot is written. Writing the head slot therefore
        // cannot change what goes to the hand, and the swap also works when either slot is empty.
        ItemStack hand = p.m_21205_().m_41777_();
        ItemStack head = p.m_6844_(EquipmentSlot.HEAD).m_41777_();
        p.m_8061_(EquipmentSlot.HEAD, hand);
        p.m_21008_(InteractionHand.MAIN_HAND, head);
        ok(p,"hat");
        return 1;
    }

    // ---- /ec (cmd 8): эндер-сундук игрока ----

    private static int enderchest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.EC); if (p == null) return 0;
        // The menu is backed by the invoking player's own inventory from p, not by the pl argument
        // of the factory.
        p.m_5893_(new SimpleMenuProvider(
                (id, inv, pl) -> ChestMenu.m_39237_(id, inv, p.m_36327_()),
                Component.m_237115_("container.enderchest")));
        return 1;
    }

    // ---- /craft (cmd 16): верстак без блока — CraftingMenu ----

    private static int craft(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.CRAFT); if (p == null) return 0;
        // Level and block position are captured when the menu is built and passed to the crafting
        // menu's access object.
        ServerLevel level = ctx.getSource().m_81372_();
        p.m_5893_(new SimpleMenuProvider(
                (id, inv, pl) -> new CraftingMenu(id, inv,
                        ContainerLevelAccess.m_39289_(level, p.m_20183_())) {
                    // Returning true for every player means this menu's validity never depends on
                    // a crafting block being at that position.
                    @Override
                    public boolean m_6875_(Player player) { return true; }
                },
                Component.m_237115_("container.crafting")));
        return 1;
    }

    // ---- /back (cmd 32): телепорт на точку смерти; единоразово, только если есть ----

    private static int back(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.BACK); if (p == null) return 0;
        // A null death field means no point was recorded or it was already used.
        PlayerStore store = PlayerStore.get(p.f_8924_);
        PlayerStore.PlayerEntry e = store.entryOf(p.m_20148_());
        PlayerStore.DeathPoint d = e.death;
        if (d == null) { deny(p,"no_death"); return 0; }
        // The dimension string may not parse, so rl is null-checked. An unknown dimension key also
        // ends in the same "no_death" reply.
        ResourceLocation rl = ResourceLocation.m_135820_(d.dim());
        ServerLevel lvl = rl == null ? null
                : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
        if (lvl == null) { deny(p,"no_death"); return 0; }
        // Chunk coordinates use floor before the shift. For x = -0.5, floor gives -1 and -1 >> 4
        // is -1. A plain (int) cast would give 0 and the wrong chunk 0.
        lvl.m_6325_((int)Math.floor(d.x()) >> 4, (int)Math.floor(d.z()) >> 4);
        p.m_8999_(lvl, d.x(), d.y(), d.z(), p.m_146908_(), p.m_146909_());
        // Cleared only after the teleport call returns, so an exception there keeps the point.
        // touch() marks the store as changed.
        e.death = null;                    // единоразово
        store.touch();
        ok(p,"back");
        return 1;
    }

    // ---- /fly (cmd 64): переключение полёта ----

    private static int fly(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = guard(ctx, Perks.FLY); if (p == null) return 0;
        // This check runs before the toggle, so creative or spectator players are refused in both
        // directions.
        if (p.m_7500_() || p.m_5833_()) {       // creative/spectator: свои флаги, не трогаем
            deny(p,"fly_gamemode");
            return 0;
        }
        // Flight state comes from Perks by UUID. Turning flight off needs no eligibility, while
        // turning it on requires flyEligible.
        if (Perks.isFlying(p.m_20148_())) {
            Perks.revokeFly(p);
            ok(p,"fly_off");
        } else {
            if (!Perks.flyEligible(p)) { deny(p,"fly_need_claim"); return 0; }
            Perks.grantFly(p);
            ok(p,"fly_on");
        }
        return 1;
    }
}
