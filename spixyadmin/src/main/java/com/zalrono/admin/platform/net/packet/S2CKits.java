/*
 * Carries the admin view of all kits to the client. Each KitDto is written as three bounded
 * strings, the cooldown, the one-time flag, an access-mode byte, a counted list of rank names and
 * an item count. handle passes the decoded list to ClientAdminData.setKits.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Lista kitów. */
public record S2CKits(List<KitDto> kits) {
    public record KitDto(String id, String name, String iconItem, int cooldownSec, boolean oneTime,
                         byte accessMode, List<String> allowedRanks, int itemCount) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(kits.size());
        for (KitDto k : kits) {
            buf.writeUtf(k.id(), 16); buf.writeUtf(k.name(), 24); buf.writeUtf(k.iconItem(), 64);
            buf.writeVarInt(k.cooldownSec()); buf.writeBoolean(k.oneTime());
            // The access mode travels as one raw byte and is read back unchanged with readByte.
            buf.writeByte(k.accessMode());
            // A null rank list is sent as a zero count and decodes as an empty list, so the client
            // never receives null here.
            buf.writeVarInt(k.allowedRanks() == null ? 0 : k.allowedRanks().size());
            if (k.allowedRanks() != null) for (String r : k.allowedRanks()) buf.writeUtf(r, 16);
            buf.writeVarInt(k.itemCount());
        }
    }

    public static S2CKits decode(FriendlyByteBuf buf) {
        int n = Math.min(buf.readVarInt(), 64);
        List<KitDto> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = buf.readUtf(16), name = buf.readUtf(24), icon = buf.readUtf(64);
            int cd = buf.readVarInt(); boolean one = buf.readBoolean(); byte mode = buf.readByte();
            int rn = Math.min(buf.readVarInt(), 16);
            List<String> ar = new ArrayList<>(rn); for (int j = 0; j < rn; j++) ar.add(buf.readUtf(16));
            // buf.readVarInt() in the constructor call reads itemCount after the rank names,
            // matching its position as the last field written for each kit.
            out.add(new KitDto(id, name, icon, cd, one, mode, ar, buf.readVarInt()));
        }
        return new S2CKits(out);
    }

    public static void handle(S2CKits msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.setKits(msg.kits())));
    }
}
