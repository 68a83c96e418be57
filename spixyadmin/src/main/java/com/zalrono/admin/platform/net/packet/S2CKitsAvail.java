/*
 * Sends the kits a player may use, with remaining cooldown and claim state, to the client. encode
 * and decode share one per-kit field order, and handle stores the list through ClientKitData.set.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientKitData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Kity dostępne dla gracza (klient-side). */
public record S2CKitsAvail(List<KitAvailDto> kits) {

    public record KitAvailDto(String id, String name, String iconItem,
                              long cooldownRemainingMs, boolean oneTime, boolean claimed) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(kits.size());
        for (KitAvailDto k : kits) {
            buf.writeUtf(k.id(), 16); buf.writeUtf(k.name(), 24); buf.writeUtf(k.iconItem(), 64);
            // The remaining cooldown is written as a fixed 8-byte long, not a var-long, so any
            // value, including a negative one, takes the same eight bytes.
            buf.writeLong(k.cooldownRemainingMs());
            buf.writeBoolean(k.oneTime()); buf.writeBoolean(k.claimed());
        }
    }

    public static S2CKitsAvail decode(FriendlyByteBuf buf) {
        int n = Math.min(buf.readVarInt(), 64);
        List<KitAvailDto> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new KitAvailDto(buf.readUtf(16), buf.readUtf(24), buf.readUtf(64),
                    buf.readLong(), buf.readBoolean(), buf.readBoolean()));
        return new S2CKitsAvail(out);
    }

    public static void handle(S2CKitsAvail msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientKitData.set(msg.kits())));
    }
}
