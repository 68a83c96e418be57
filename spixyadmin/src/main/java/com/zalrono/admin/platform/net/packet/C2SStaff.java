/*
 * Staff-management request to grant, revoke or set a capability mask for a target player; handle
 * passes op, target and mask with the sender to PanelService.staff.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Staff-műveletek (kinevezés, visszavonás, caps-maszk beállítása). */
public record C2SStaff(Op op, UUID target, int capsMask) {

    public enum Op { GRANT, REVOKE, SET_CAPS }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        buf.writeUUID(target);
        // Every op carries the mask because all three share one layout; decode reads it last,
        // after the enum and the UUID.
        buf.writeVarInt(capsMask);
    }

    public static C2SStaff decode(FriendlyByteBuf buf) {
        return new C2SStaff(buf.readEnum(Op.class), buf.readUUID(), buf.readVarInt());
    }

    public static void handle(C2SStaff msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) PanelService.staff(sp, msg.op(), msg.target(), msg.capsMask());
        });
    }
}
