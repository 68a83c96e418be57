/*
 * Sends a partial Adventure update: a revision, a time value, the tracked key and a list of
 * changed progress entries, written field by field rather than as JSON. Decode rebuilds an
 * AdventureState.Delta with an unmodifiable change list. The handler passes it to
 * ClientAdventure.accept via ClientDispatch with Dist.CLIENT.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.adventure.ClientAdventure;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Changed Adventure progress entries only, with revision and tracked key; at most 25 entries. */
public record S2CAdventureDelta(AdventureState.Delta delta) {
    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(delta.revision()); buf.writeLong(delta.now()); buf.writeUtf(delta.tracked(), 80);
        // The entry count is written before the entries. Decode rejects counts above 25, so
        // callers must keep the change list within that size.
        buf.writeVarInt(delta.changes().size());
        for (AdventureState.Progress p : delta.changes()) {
            buf.writeUtf(p.key(), 80); buf.writeVarInt(p.value()); buf.writeBoolean(p.claimed());
            buf.writeVarInt(p.total()); buf.writeBoolean(p.joined());
        }
    }

    public static S2CAdventureDelta decode(FriendlyByteBuf buf) {
        long revision = buf.readLong(), now = buf.readLong(); String tracked = buf.readUtf(80);
        // Counts outside 0..25 throw, so a damaged or oversized count fails the decode before any
        // entry is read.
        int n = buf.readVarInt(); if (n < 0 || n > 25) throw new IllegalArgumentException("Adventure delta count");
        List<AdventureState.Progress> changes = new ArrayList<>();
        for (int i = 0; i < n; i++) changes.add(new AdventureState.Progress(
                buf.readUtf(80), buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readBoolean()));
        return new S2CAdventureDelta(new AdventureState.Delta(revision, now, List.copyOf(changes), tracked));
    }

    public static void handle(S2CAdventureDelta message, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientAdventure.accept(message.delta)));
    }
}
