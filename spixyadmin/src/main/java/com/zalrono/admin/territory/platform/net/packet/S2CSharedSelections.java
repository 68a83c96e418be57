/*
 * Sends up to eight previews of other players' selections. Each preview is an owner UUID, a name
 * of at most 16 characters and a full S2CSelectionUpdate nested in its own wire format, and handle
 * passes the entry list to ClientClaimData.onSharedSelections on the client.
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

/** Server-sent previews of other players' selections. */
public record S2CSharedSelections(List<S2CSharedSelections.Entry> entries) {
    public static final int LIMIT = 8;
    public record Entry(UUID owner, String name, S2CSelectionUpdate selection) {}
    /**
     * List.copyOf freezes the entries and rejects null elements, and building with more than LIMIT
     * entries throws, so senders must trim their list first.
     */
    public S2CSharedSelections { entries = List.copyOf(entries); if (entries.size() > LIMIT) throw new IllegalArgumentException("Too many previews"); }
    public void encode(FriendlyByteBuf b) { b.writeVarInt(entries.size()); for (Entry e : entries) { b.writeUUID(e.owner()); b.writeUtf(e.name(), 16); e.selection().encode(b); } }
    public static S2CSharedSelections decode(FriendlyByteBuf b) {
        // The count is checked before the ArrayList is sized, so a negative or oversized count
        // fails before anything is allocated.
        int count = b.readVarInt(); if (count < 0 || count > LIMIT) throw new IllegalArgumentException("Invalid preview count");
        ArrayList<Entry> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(new Entry(b.readUUID(), b.readUtf(16), S2CSelectionUpdate.decode(b)));
        return new S2CSharedSelections(out);
    }
    public static void handle(S2CSharedSelections msg, Supplier<PacketContext> ctx) { ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientClaimData.onSharedSelections(msg.entries()))); }
}
