/*
 * Sends the staff list to the client as a VarInt count followed by each member's UUID, name,
 * capability mask, grant time and granter name. decode mirrors that order, and handle passes the
 * list to ClientAdminData.onStaff.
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

/** Канал «Панель»: список стаффа. */
public record S2CStaffList(List<Entry> staff) {

    /**
     * capsMask is a VarInt, so a mask with its top bit set costs five bytes. grantedAt is a fixed
     * 8-byte long, and both names are limited to 16 characters.
     */
    public record Entry(UUID id, String name, int capsMask, long grantedAt, String grantedByName) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(staff.size());
        for (Entry e : staff) {
            buf.writeUUID(e.id);
            buf.writeUtf(e.name, 16);
            buf.writeVarInt(e.capsMask);
            buf.writeLong(e.grantedAt);
            buf.writeUtf(e.grantedByName, 16);
        }
    }

    public static S2CStaffList decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Preallocation is capped at 1024, but all n entries are still read.
        List<Entry> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {
            list.add(new Entry(buf.readUUID(), buf.readUtf(16), buf.readVarInt(),
                    buf.readLong(), buf.readUtf(16)));
        }
        return new S2CStaffList(list);
    }

    public static void handle(S2CStaffList msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientAdminData.onStaff(msg.staff())));
    }
}
