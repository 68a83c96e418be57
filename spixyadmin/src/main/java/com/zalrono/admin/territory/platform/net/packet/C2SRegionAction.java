/*
 * Single client message for all region-management operations, carrying a region id, optional text,
 * an optional target player and role, flag and state ordinals. Decode reads fields in the same
 * order encode writes them. On the server, after the sender and request budget checks, the
 * ordinals are turned into enum values and a switch sends each operation to its ClaimService
 * method, skipping operations whose required pieces are missing.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.RequestBudget;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Unified region-management action. */
public record C2SRegionAction(Op op, UUID region, String text, boolean hasTarget, UUID target,
                              int roleOrd, int flagOrd, int stateOrd) {
    /**
     * Sent by ordinal, so adding or reordering constants changes what the other side decodes.
     */
    public enum Op {
        DELETE, RENAME, SET_ROLE_FLAG, SET_PLAYER_OVERRIDE, SET_ROLE, REMOVE_PLAYER,
        SET_TELEPORT, TELEPORT, TRANSFER_OWNER, PREVIEW_RESIZE, RESIZE
    }

    public void encode(FriendlyByteBuf out) {
        out.writeEnum(op);
        out.writeUUID(region);
        out.writeUtf(text == null ? "" : text, 64);
        out.writeBoolean(hasTarget);
        // Target is present on the wire only when hasTarget is set; decode leaves target null
        // otherwise.
        if (hasTarget) out.writeUUID(target);
        out.writeVarInt(roleOrd);
        out.writeVarInt(flagOrd);
        out.writeVarInt(stateOrd);
    }

    public static C2SRegionAction decode(FriendlyByteBuf in) {
        Op operation = in.readEnum(Op.class);
        UUID region = in.readUUID();
        String text = in.readUtf(64);
        boolean hasTarget = in.readBoolean();
        UUID target = hasTarget ? in.readUUID() : null;
        return new C2SRegionAction(operation, region, text, hasTarget, target,
                in.readVarInt(), in.readVarInt(), in.readVarInt());
    }

    public static void handle(C2SRegionAction m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null || !RequestBudget.allow(p)) return;
            // Ordinals from the client are checked against the enum sizes; any out-of-range value
            // becomes null and is never indexed.
            Role role = enumAt(Role.values(), m.roleOrd());
            FlagKey flag = enumAt(FlagKey.values(), m.flagOrd());
            FlagState state = enumAt(FlagState.values(), m.stateOrd());
            switch (m.op()) {
                case DELETE -> ClaimService.delete(p, m.region());
                case RENAME -> ClaimService.rename(p, m.region(), m.text());
                // A null from enumAt makes the operation a silent no-op instead of an exception.
                case SET_ROLE_FLAG -> {
                    if (role != null && flag != null && state != null) {
                        ClaimService.setRoleFlag(p, m.region(), role, flag, state);
                    }
                }
                case SET_PLAYER_OVERRIDE -> {
                    if (m.target() != null && flag != null && state != null) {
                        ClaimService.setPlayerOverride(p, m.region(), m.target(), flag, state);
                    }
                }
                case SET_ROLE -> {
                    if (m.target() != null && role != null) {
                        ClaimService.setRole(p, m.region(), m.target(), role);
                    }
                }
                case REMOVE_PLAYER -> {
                    // Operations that need a target are skipped when none was sent; region-only
                    // operations go through unchecked.
                    if (m.target() != null) ClaimService.removePlayer(p, m.region(), m.target());
                }
                case SET_TELEPORT -> ClaimService.setTeleport(p, m.region());
                case TELEPORT -> ClaimService.teleport(p, m.region());
                case TRANSFER_OWNER -> {
                    if (m.target() != null) {
                        ClaimService.transferOwner(p, m.region(), m.target());
                    }
                }
                case PREVIEW_RESIZE -> ClaimService.previewResize(p, m.region());
                case RESIZE -> ClaimService.resize(p, m.region());
            }
        });
    }

    /**
     * Bounds-checked lookup. Example: with three constants, index 2 returns the last one, while 3
     * or -1 return null.
     */
    private static <E> E enumAt(E[] values, int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }
}
