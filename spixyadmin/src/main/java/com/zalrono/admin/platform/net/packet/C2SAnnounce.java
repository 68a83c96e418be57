/*
 * Carries an announcement command, covering immediate sends and schedule edits, and runs it
 * through AnnounceService on the server thread for the sending player.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.announce.AnnounceService;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SAnnounce(Op op, byte type, String text, String subtitle, int color, boolean sound, int bossbarSec, int intervalMin, long scheduleId) {
    public enum Op { SEND_NOW, ADD_SCHEDULE, DEL_SCHEDULE, TOGGLE_SCHEDULE }
    public void encode(FriendlyByteBuf b) {
        // Null text and subtitle are written as empty strings, so decode always yields non-null
        // strings, capped at 256 and 128 characters.
        b.writeEnum(op); b.writeByte(type); b.writeUtf(text == null ? "" : text, 256); b.writeUtf(subtitle == null ? "" : subtitle, 128);
        // Color is written as a fixed four-byte int, while the two durations are varints; decode
        // must read them in this same order and with these same types.
        b.writeInt(color); b.writeBoolean(sound); b.writeVarInt(bossbarSec); b.writeVarInt(intervalMin); b.writeLong(scheduleId);
    }
    public static C2SAnnounce decode(FriendlyByteBuf b) {
        return new C2SAnnounce(b.readEnum(Op.class), b.readByte(), b.readUtf(256), b.readUtf(128), b.readInt(), b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readLong());
    }
    public static void handle(C2SAnnounce msg, Supplier<PacketContext> ctx) {
        // The work is dropped when the context has no server player.
        ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender(); if (p != null) AnnounceService.announceAction(p, msg); });
    }
}
