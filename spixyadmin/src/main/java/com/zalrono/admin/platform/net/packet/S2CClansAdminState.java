/*
 * Carries a list of clan summaries to the client. encode writes a count and then each Entry's
 * fields in a fixed order, and decode reads them back in that same order. handle then passes the
 * decoded list to ClientAdminData.onClans from the queued work.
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

/** Lista wszystkich klanów. */
public record S2CClansAdminState(List<Entry> clans) {

    /**
     * One clan row. The name and tag must fit within 32 and 8 characters, or writeUtf throws
     * during encode.
     */
    public record Entry(UUID id, String name, String tag, int color, int level, int members, long balance, boolean atWar) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(clans.size());
        for (Entry e : clans) {
            buf.writeUUID(e.id()); buf.writeUtf(e.name(), 32); buf.writeUtf(e.tag(), 8);
            buf.writeInt(e.color()); buf.writeVarInt(e.level()); buf.writeVarInt(e.members());
            buf.writeVarLong(e.balance()); buf.writeBoolean(e.atWar());
        }
    }

    public static S2CClansAdminState decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Only the initial capacity is capped at 1024, so a large count does not preallocate a
        // huge list. The loop still reads all n entries.
        List<Entry> out = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) out.add(new Entry(buf.readUUID(), buf.readUtf(32), buf.readUtf(8), buf.readInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarLong(), buf.readBoolean()));
        return new S2CClansAdminState(out);
    }

    public static void handle(S2CClansAdminState msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onClans(msg.clans)));
    }
}
