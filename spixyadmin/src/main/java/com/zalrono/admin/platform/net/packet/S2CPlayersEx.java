/*
 * Sends per-player details for the admin view, one Entry each: ping, game mode byte, dimension,
 * block position, health, play time, first join time, ip string, and frozen, vanished and
 * spectating flags. encode writes a count and then each entry in constructor order, and decode
 * mirrors it. The handler passes the list to ClientAdminData.onPlayersEx on the client work queue.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CPlayersEx(List<Entry> players) {
    public record Entry(UUID id, int ping, byte gameMode, String dim,
                        int x, int y, int z, int health, long playMs, long firstJoin,
                        String ip, boolean frozen, boolean vanished, boolean spectating) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(players.size());
        for (Entry e : players) {
            // Ping, health, play time and first join are clamped to at least zero before writing.
            // For example, a ping of -1 arrives as 0 and costs one byte instead of the five a
            // negative VarInt takes. Coordinates are not clamped and keep their sign.
            buf.writeUUID(e.id())
                    .writeVarInt(Math.max(0, e.ping()))
                    .writeByte(e.gameMode())
                    .writeUtf(e.dim(), 64)
                    .writeVarInt(e.x()).writeVarInt(e.y()).writeVarInt(e.z())
                    .writeVarInt(Math.max(0, e.health()))
                    .writeVarLong(Math.max(0, e.playMs()))
                    .writeVarLong(Math.max(0, e.firstJoin()))
                    .writeUtf(e.ip(), 48)
                    .writeBoolean(e.frozen())
                    .writeBoolean(e.vanished())
                    .writeBoolean(e.spectating());
        }
    }

    public static S2CPlayersEx decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // As in S2CPlayers, 1024 caps only the preallocated capacity, not how many entries are
        // read.
        List<Entry> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {
            list.add(new Entry(buf.readUUID(), buf.readVarInt(), buf.readByte(),
                    buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarLong(), buf.readVarLong(),
                    buf.readUtf(48),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
        }
        return new S2CPlayersEx(list);
    }

    public static void handle(S2CPlayersEx msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAdminData.onPlayersEx(msg.players())));
    }
}
