/*
 * Carries out panel actions on players and keeps each staff member's vanish and spectate state in
 * AdminStore as a StaffMode record. act maps the op to a capability and gates it. VANISH acts on
 * the requester alone; every other op resolves an online target, checks the protection rule,
 * applies the action and sends a list refresh. Vanish and spectate share one record, which
 * captures the original game mode and return point when either is first entered. The game mode is
 * restored and the record removed only once the updated record reports idle. onLogin, tick and
 * reconcileMode reapply or undo these states, and tick also pins frozen players to their anchors.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SPlayerAction;
import com.zalrono.admin.platform.net.packet.S2CInventory;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.owner.OwnerAccess;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.AdminStore.StaffMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * Applies panel player actions (freeze / spectate / tp / inspect / vanish). Every op is authorized
 * by the requester's capability AND by the global target rule: operators and panel owners are
 * action-locked, and staff targets are locked for everyone but owners (teleport-to and self-targeting
 * are exempt). Freeze, unfreeze, teleport and spectate write an audit row.
 */
public final class PlayerOps {
    private PlayerOps() {}

    public static void act(ServerPlayer staff, C2SPlayerAction.Op op, UUID targetId) {
        // The switch covers every Op and maps each one to the capability that PanelService.gate
        // checks.
        Cap need = switch (op) {
            case FREEZE, UNFREEZE -> Cap.FREEZE;
            case TP_TO, TP_HERE -> Cap.TELEPORT;
            case SPECTATE, VANISH -> Cap.VANISH;
            case INSPECT -> Cap.INSPECT;
        };
        if (!PanelService.gate(staff, need)) return;

        MinecraftServer server = staff.server;
        AdminStore store = AdminStore.get(server);
        String actor = staff.getGameProfile().getName();

        // VANISH always toggles the requester's own state, so targetId is ignored for it.
        if (op == C2SPlayerAction.Op.VANISH) {
            toggleVanish(staff, store);
            Net.send(staff, new S2CResult(true, "done"));
            PanelService.sendPlayersAll(staff); // everyone's list refresh (toggler hidden from peers)
            return;
        }

        ServerPlayer target = server.getPlayerList().getPlayer(targetId);
        // The target must be online; an unknown or offline UUID is answered with bad_target.
        if (target == null) { Net.send(staff, new S2CResult(false, "bad_target")); return; }

        boolean trustedSelfOp = op == C2SPlayerAction.Op.TP_TO || target.getUUID().equals(staff.getUUID());
        // Operators and owners are protected no matter who asks, so even an owner cannot freeze an
        // operator. A non-owner also cannot act on any staff member, unless the op is TP_TO or the
        // target is themselves.
        boolean protectedTarget = PanelService.isOp(target) || OwnerAccess.isOwner(target)
                || (store.isStaff(target.getUUID()) && !OwnerAccess.isOwner(staff));
        if (protectedTarget && !trustedSelfOp) {
            Net.send(staff, new S2CResult(false, "target_protected"));
            return;
        }

        String tname = target.getGameProfile().getName();
        switch (op) {
            case FREEZE -> {
                // The anchor stores dimension, position and rotation, and tick pins the player
                // back to it.
                store.freeze(target.getUUID(), anchorOf(target));
                target.displayClientMessage(Component.translatable("spixyadmin.msg.frozen"), false);
                store.log(actor, "freeze", tname, "");
                NotifyService.push(server, "freeze", tname, actor);
            }
            case UNFREEZE -> {
                store.unfreeze(target.getUUID());
                target.displayClientMessage(Component.translatable("spixyadmin.msg.unfrozen"), false);
                store.log(actor, "unfreeze", tname, "");
            }
            case TP_TO -> {
                staff.teleportTo((ServerLevel) target.level(), target.getX(), target.getY(), target.getZ(),
                        target.getYRot(), target.getXRot());
                store.log(actor, "tp_to", tname, "");
            }
            case TP_HERE -> {
                target.teleportTo((ServerLevel) staff.level(), staff.getX(), staff.getY(), staff.getZ(),
                        staff.getYRot(), staff.getXRot());
                target.displayClientMessage(Component.translatable("spixyadmin.msg.tp_here", actor), false);
                store.log(actor, "tp_here", tname, "");
            }
            case SPECTATE -> {
                // The toggle depends only on whether the requester is already spectating. A
                // spectate request while watching player A therefore ends spectating, even if it
                // names player B.
                toggleSpectate(staff, target, store);
                store.log(actor, "spectate", tname, "");
            }
            case INSPECT -> {
                sendInventory(staff, target);
                return; // inspect carries its own snapshot; no list refresh needed
            }
        }
        Net.send(staff, new S2CResult(true, "done"));
        PanelService.sendPlayersAll(staff);
    }

    // ---- vanish / spectate -------------------------------------------------------------

    private static void toggleVanish(ServerPlayer staff, AdminStore store) {
        StaffMode mode = store.mode(staff.getUUID());
        boolean turningOn = mode == null || !mode.vanished();
        if (turningOn) {
            // A new record captures the current game mode and position as the return point. An
            // existing record, kept from spectating, is reused so its earlier capture is not
            // overwritten by SPECTATOR.
            StaffMode base = mode != null ? mode : capture(staff, false);
            store.setMode(staff.getUUID(), new StaffMode(true, base.spectating(), base.prevMode(),
                    base.retDim(), base.rx(), base.ry(), base.rz()));
            staff.setGameMode(GameType.SPECTATOR);   // pass through terrain (self-only, allowed)
            hideFromTab(staff);
            staff.displayClientMessage(Component.translatable("spixyadmin.msg.vanish_on"), true);
        } else {
            StaffMode updated = new StaffMode(false, mode.spectating(), mode.prevMode(),
                    mode.retDim(), mode.rx(), mode.ry(), mode.rz());
            showInTab(staff);
            // Leaving vanish passes moveBack=false, so the player stays where they are. If
            // spectating is still active, the record is kept and the player stays in spectator
            // mode.
            if (updated.idle()) { restore(staff, mode, false); store.setMode(staff.getUUID(), null); }
            else store.setMode(staff.getUUID(), updated);
            staff.displayClientMessage(Component.translatable("spixyadmin.msg.vanish_off"), true);
        }
    }

    private static void toggleSpectate(ServerPlayer viewer, ServerPlayer target, AdminStore store) {
        StaffMode mode = store.mode(viewer.getUUID());
        boolean turningOn = mode == null || !mode.spectating();
        if (turningOn) {
            StaffMode base = mode != null ? mode : capture(viewer, true);
            store.setMode(viewer.getUUID(), new StaffMode(base.vanished(), true, base.prevMode(),
                    base.retDim(), base.rx(), base.ry(), base.rz()));
            viewer.setGameMode(GameType.SPECTATOR);
            // The teleport happens before setCamera, so the viewer is in the target's level when
            // the camera attaches.
            viewer.teleportTo((ServerLevel) target.level(), target.getX(), target.getY(), target.getZ(),
                    target.getYRot(), target.getXRot());
            viewer.setCamera(target);
            viewer.displayClientMessage(Component.translatable("spixyadmin.msg.spectate_on",
                    target.getGameProfile().getName()), true);
        } else {
            // The camera is detached first, so the game-mode restore and the teleport below act on
            // the viewer's own view.
            viewer.setCamera(viewer);
            StaffMode updated = new StaffMode(mode.vanished(), false, mode.prevMode(),
                    mode.retDim(), mode.rx(), mode.ry(), mode.rz());
            // Ending the spectate with vanish off returns the viewer to the captured point. With
            // vanish still on, the record keeps vanished=true and the viewer stays in spectator at
            // its current spot.
            if (updated.idle()) { restore(viewer, mode, true); store.setMode(viewer.getUUID(), null); }
            else store.setMode(viewer.getUUID(), updated);
            viewer.displayClientMessage(Component.translatable("spixyadmin.msg.spectate_off"), true);
        }
    }

    private static StaffMode capture(ServerPlayer p, boolean spectating) {
        // The game mode is stored as its numeric id and the dimension as its id string; rotation
        // is not captured.
        return new StaffMode(false, spectating, p.gameMode.getGameModeForPlayer().getId(),
                p.level().dimension().location().toString(), p.getX(), p.getY(), p.getZ());
    }

    /** Restore game mode (spectator falls back to survival) and optionally the return point. */
    private static void restore(ServerPlayer p, StaffMode mode, boolean moveBack) {
        GameType gt = GameType.byId(mode.prevMode());
        p.setGameMode(gt == GameType.SPECTATOR ? GameType.SURVIVAL : gt);
        // The rotation is kept from the player's current facing. An unknown dimension id falls
        // back to the overworld through levelOf.
        if (moveBack) p.teleportTo(levelOf(p.server, mode.retDim()), mode.rx(), mode.ry(), mode.rz(),
                p.getYRot(), p.getXRot());
    }

    // ---- vanilla remove/add PlayerInfo (the mechanic that hides a player from Tab) -------

    private static void hideFromTab(ServerPlayer vanished) {
        ClientboundPlayerInfoRemovePacket pkt = new ClientboundPlayerInfoRemovePacket(List.of(vanished.getUUID()));
        // The remove packet goes to every other online player but not to the vanished player,
        // whose own Tab list is unchanged.
        for (ServerPlayer other : vanished.server.getPlayerList().getPlayers())
            if (other != vanished) other.connection.send(pkt);
    }

    private static void showInTab(ServerPlayer visible) {
        // createPlayerInitializing rebuilds the full Tab entry that hideFromTab removed, and it is
        // sent only to the other players.
        ClientboundPlayerInfoUpdatePacket pkt = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(visible));
        for (ServerPlayer other : visible.server.getPlayerList().getPlayers())
            if (other != visible) other.connection.send(pkt);
    }

    // ---- inspect snapshot ---------------------------------------------------------------

    private static void sendInventory(ServerPlayer staff, ServerPlayer target) {
        List<ItemStack> main = new ArrayList<>(36);
        // At most 36 main slots are copied, even if the list is longer.
        for (int i = 0; i < 36 && i < target.getInventory().items.size(); i++) main.add(target.getInventory().items.get(i).copy());

        List<ItemStack> armor = new ArrayList<>(4);
        for (int i = target.getInventory().armor.size() - 1; i >= 0; i--) armor.add(target.getInventory().armor.get(i).copy()); // head..feet

        List<ItemStack> ender = new ArrayList<>(27);
        // Empty slots are copied too, so the list length equals the container size and each slot
        // keeps its index.
        for (int i = 0; i < target.getEnderChestInventory().getContainerSize(); i++) ender.add(target.getEnderChestInventory().getItem(i).copy());

        // If the offhand list is empty, ItemStack.EMPTY is sent instead of reading index 0.
        ItemStack off = target.getInventory().offhand.isEmpty() ? ItemStack.EMPTY : target.getInventory().offhand.get(0).copy();

        // Each stack is a copy(), so the snapshot sent does not share stack objects with the
        // target's live inventory.
        Net.sendV2(staff, new S2CInventory(target.getUUID(), target.getGameProfile().getName(),
                main, armor, off, ender,
                target.experienceLevel, target.getFoodData().getFoodLevel(), target.getHealth(), target.getMaxHealth()));
    }

    // ---- login / tick / reconcile -------------------------------------------------------

    public static void onLogin(ServerPlayer staff) {
        // Reconciling first clears any mode the player is no longer allowed to hold, so the
        // branches below only reapply authorized state.
        reconcileMode(staff);
        AdminStore store = AdminStore.get(staff.server);
        StaffMode mode = store.mode(staff.getUUID());
        // A vanished player is put back in spectator and hidden again. A spectating but not
        // vanished player leaves the spectate on login, returning to the captured point, and loses
        // the record.
        if (mode != null && mode.vanished()) {
            staff.setGameMode(GameType.SPECTATOR);
            hideFromTab(staff); // keep the returning vanished staff hidden from the other players
        } else if (mode != null && mode.spectating()) {
            restore(staff, mode, true);
            store.setMode(staff.getUUID(), null);
        }
        // Freezes persist across logins, so the player is reminded at once.
        if (store.isFrozen(staff.getUUID()))
            staff.displayClientMessage(Component.translatable("spixyadmin.msg.frozen"), false);
    }

    public static void tick(MinecraftServer server) {
        AdminStore store = AdminStore.get(server);
        // anyFrozen is checked first so the loop is skipped when no one is frozen.
        if (store.anyFrozen()) {
            for (UUID id : store.frozenIds()) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // Offline frozen players are skipped but stay frozen in the store.
                if (p == null) continue;
                AdminStore.Anchor a = store.frozenAt(id);
                if (a == null) continue;
                String cur = p.level().dimension().location().toString();
                // In the wrong dimension, the player is moved to the anchor with the anchor's
                // rotation. In the same dimension, a drift over 0.05 squared distance (about 0.22
                // blocks) clears velocity and snaps position but keeps current rotation, so the
                // player can still look around.
                if (!cur.equals(a.dim())) {
                    p.teleportTo(levelOf(server, a.dim()), a.x(), a.y(), a.z(), a.yRot(), a.xRot());
                } else if (p.distanceToSqr(a.x(), a.y(), a.z()) > 0.05) {
                    p.setDeltaMovement(0, 0, 0);
                    p.connection.teleport(a.x(), a.y(), a.z(), p.getYRot(), p.getXRot());
                }
                // The action-bar reminder shows every 40 ticks instead of every tick.
                if (server.getTickCount() % 40 == 0)
                    p.displayClientMessage(Component.translatable("spixyadmin.msg.frozen_bar"), true);
            }
        }
        // The re-hide pass below runs once per 100 ticks.
        if (server.getTickCount() % 100 != 0) return;
        // Periodically re-hide vanished staff from Tab.
        for (UUID id : store.modeIds()) {
            if (!store.isVanished(id)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) hideFromTab(p);
        }
    }

    /** Reconciles the staff mode of every online player: a non-licensed or unauthorized staff
     *  leaves vanish/spectate, becomes visible again and has the stored mode cleared. */
    public static void reconcileAll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) reconcileMode(p);
    }

    public static void reconcileMode(ServerPlayer p) {
        AdminStore store = AdminStore.get(p.server);
        StaffMode mode = store.mode(p.getUUID());
        if (mode == null) return;
        // The player must be licensed and hold VANISH for each active flag. A record with neither
        // flag set passes as long as the license holds.
        boolean authorized = LicenseGate.isLicensed()
                && (!mode.vanished() || PanelService.hasCap(p, Cap.VANISH))
                && (!mode.spectating() || PanelService.hasCap(p, Cap.VANISH));
        if (authorized) return;
        p.setCamera(p);              // detach from any spectated target first
        // The player is moved back only when spectating, and a vanish-only player stays where they
        // are.
        restore(p, mode, mode.spectating());
        showInTab(p);                // hidden or not, make visible again after restoring mode
        store.setMode(p.getUUID(), null);
        // Capabilities and the rank entry are re-sent once the mode is cleared.
        PanelService.sendCaps(p);
        RankService.broadcastUpsert(p.server, p);
    }

    // ---- helpers ------------------------------------------------------------------------

    static ServerLevel levelOf(MinecraftServer server, String dim) {
        // Dimensions are matched by id string, such as "minecraft:the_nether". Any id that matches
        // no loaded level returns the overworld.
        for (ServerLevel l : server.getAllLevels())
            if (l.dimension().location().toString().equals(dim)) return l;
        return server.overworld();
    }

    /**
     * The position and rotation are captured at the moment of freezing, and tick compares against
     * them.
     */
    private static AdminStore.Anchor anchorOf(ServerPlayer p) {
        return new AdminStore.Anchor(p.level().dimension().location().toString(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
    }
}
