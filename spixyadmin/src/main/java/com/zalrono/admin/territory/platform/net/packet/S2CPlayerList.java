/*
 * Server message listing players by UUID and name for the client, limited to MAX_COUNT entries.
 * Encode silently truncates longer lists; decode rejects counts outside 0 to MAX_COUNT before
 * allocating. The client handler passes the decoded list to ClientClaimData.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.client.ClientClaimData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CPlayerList(List<Entry> players) {
    /**
     * Shared cap for both sides: encode writes no more and decode accepts no more.
     */
    public static final int MAX_COUNT = 4096;
    public record Entry(UUID id, String name) {}
    public void encode(FriendlyByteBuf buf) {
        // Extra players are dropped, not rejected. Example: 5000 players writes a count of 4096
        // and only the first 4096 entries.
        int limit = Math.min(MAX_COUNT, players.size());
        buf.writeVarInt(limit);
        // Names are limited to 32 characters on both sides.
        for (Entry e : players.subList(0, limit)) { buf.writeUUID(e.id()); buf.writeUtf(e.name(), 32); }
    }
    public static S2CPlayerList decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Checked before new ArrayList(n), so a hostile count cannot force a huge allocation.
        if (n < 0 || n > MAX_COUNT) {
            throw new IllegalArgumentException("Invalid packet count");
        }
        List<Entry> players = new ArrayList<>(n);
        for (int i = 0; i < n; i++) players.add(new Entry(buf.readUUID(), buf.readUtf(32)));
        return new S2CPlayerList(players);
    }
    public static void handle(S2CPlayerList msg, Supplier<PacketContext> supplier) {
        supplier.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientClaimData.onPlayers(msg.players())));
    }
}
