/*
 * Carries player history rows from server to client: encode writes each row's fields in one fixed
 * order, decode reads them back in that order, and handle passes the decoded rows to
 * ClientAdminData on the client.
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

/** Server → client: history view data. */
public record S2CHistory(List<Row> rows) {

    public record Row(UUID id, String name, long firstJoin, long lastSeen, long playMs,
                      String ip, String dim, int x, int y, int z, boolean online, boolean banned) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(rows.size());
        for (Row r : rows) {
            buf.writeUUID(r.id());
            // The length limits here (16, 48, 64) must match the readUtf limits in decode.
            buf.writeUtf(r.name(), 16);
            // Negative times are clamped before writing, so -5 is sent as 0 and decoded values are
            // never negative.
            buf.writeVarLong(Math.max(0, r.firstJoin()));
            buf.writeVarLong(Math.max(0, r.lastSeen()));
            buf.writeVarLong(Math.max(0, r.playMs()));
            buf.writeUtf(r.ip(), 48);
            buf.writeUtf(r.dim(), 64);
            buf.writeVarInt(r.x()); buf.writeVarInt(r.y()); buf.writeVarInt(r.z());
            buf.writeBoolean(r.online());
            buf.writeBoolean(r.banned());
        }
    }

    public static S2CHistory decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The capacity is capped at 512 so a large count does not preallocate a huge list; the
        // list still grows if n is larger.
        List<Row> list = new ArrayList<>(Math.min(n, 512));
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, matching the write order in encode and the
            // component order of Row.
            list.add(new Row(buf.readUUID(), buf.readUtf(16), buf.readVarLong(), buf.readVarLong(),
                buf.readVarLong(), buf.readUtf(48), buf.readUtf(64),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean()));
        }
        return new S2CHistory(list);
    }

    public static void handle(S2CHistory msg, Supplier<PacketContext> ctx) {
        // The update is queued through the context rather than run directly, and runs only on the
        // client side.
        ctx.get().enqueueWork(() ->
            ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientAdminData.onHistory(msg.rows())));
    }
}
