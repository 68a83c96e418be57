/*
 * Sends admin panels the server difficulty, the automatic cleanup settings, two countdowns and a
 * list of typed rules. encode writes the scalar fields first, then a VarInt rule count and each
 * rule. decode reads them into locals in the same order before building the record, and handle
 * gives the whole message to ClientAdminData.onServerConfig.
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

/** Сервер → панели: настройки автоматизации и чистильщика лагов. */
public record S2CServerConfig(byte difficulty, boolean autoOn, int autoEvery, int autoWarn,
                              boolean autoItems, boolean autoMobs, int nextCleanSec,
                              int restartInSec, List<Rule> rules) {
    /**
     * Each rule is sent as a key of up to 48 characters, a one-byte type and a VarInt value.
     */
    public record Rule(String key, byte type, int value) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(difficulty);
        buf.writeBoolean(autoOn);
        buf.writeVarInt(autoEvery);
        buf.writeVarInt(autoWarn);
        buf.writeBoolean(autoItems);
        buf.writeBoolean(autoMobs);
        // Negative countdowns go out as 0, so a nextCleanSec of -5 is written as 0. This also
        // keeps the VarInt at one byte instead of the five a negative value takes.
        buf.writeVarInt(Math.max(0, nextCleanSec));
        buf.writeVarInt(Math.max(0, restartInSec));
        buf.writeVarInt(rules.size());
        for (Rule r : rules) {
            buf.writeUtf(r.key(), 48);
            buf.writeByte(r.type());
            buf.writeVarInt(r.value());
        }
    }

    public static S2CServerConfig decode(FriendlyByteBuf buf) {
        byte difficulty = buf.readByte();
        boolean autoOn = buf.readBoolean();
        int autoEvery = buf.readVarInt();
        int autoWarn = buf.readVarInt();
        boolean autoItems = buf.readBoolean();
        boolean autoMobs = buf.readBoolean();
        int nextCleanSec = buf.readVarInt();
        int restartInSec = buf.readVarInt();
        int n = buf.readVarInt();
        // Only the preallocation is capped at 256; the loop still reads all n rules.
        List<Rule> rules = new ArrayList<>(Math.min(n, 256));
        for (int i = 0; i < n; i++) {
            rules.add(new Rule(buf.readUtf(48), buf.readByte(), buf.readVarInt()));
        }
        // Constructor arguments follow the record component order, which here is also the order
        // the values were read.
        return new S2CServerConfig(difficulty, autoOn, autoEvery, autoWarn, autoItems,
                autoMobs, nextCleanSec, restartInSec, rules);
    }

    public static void handle(S2CServerConfig msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientAdminData.onServerConfig(msg)));
    }
}
