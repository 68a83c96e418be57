/*
 * Sends the admin player list to the client, one entry per player with id, name, and muted, staff
 * and op flags. ClientAdminData.onPlayers receives the list on the client work queue.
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

public record S2CPlayers(List<Entry> players) {
    public record Entry(UUID id, String name, boolean muted, boolean staff, boolean op) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(players.size());
        for (Entry p : players) {
            // Names are limited to 16 characters, the same bound decode passes to readUtf. The
            // three flags follow in the record's component order.
            buf.writeUUID(p.id()); buf.writeUtf(p.name(), 16);
            buf.writeBoolean(p.muted()); buf.writeBoolean(p.staff()); buf.writeBoolean(p.op());
        }
    }

    public static S2CPlayers decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Only the initial capacity is capped at 1024. The loop still reads all n entries, and a
        // longer list simply grows as needed.
        List<Entry> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++)
            list.add(new Entry(buf.readUUID(), buf.readUtf(16), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
        return new S2CPlayers(list);
    }

    public static void handle(S2CPlayers msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAdminData.onPlayers(msg.players())));
    }
}
