/*
 * Sends the admin claim-region list and this admin's bypass flag to the client. Each Entry is
 * written field by field after a count. The handler passes the flag and the list to
 * ClientAdminData.onClaims via ClientDispatch with Dist.CLIENT.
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

/** Admin claim regions plus whether this admin's bypass is active. */
public record S2CClaimsAdminState(boolean bypass, List<Entry> regions) {
    public record Entry(UUID id, String name, String dim, int minX, int minZ, int maxX, int maxZ, byte kind, String ownerName) {}

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(bypass); b.writeVarInt(regions.size());
        for (Entry region : regions) {
            b.writeUUID(region.id()); b.writeUtf(region.name(), 48); b.writeUtf(region.dim(), 64);
            // The bounds are VarInts, so each negative coordinate takes five bytes on the wire.
            b.writeVarInt(region.minX()); b.writeVarInt(region.minZ()); b.writeVarInt(region.maxX()); b.writeVarInt(region.maxZ());
            // ownerName is limited to 16 characters, the same limit decode reads with.
            b.writeByte(region.kind()); b.writeUtf(region.ownerName(), 16);
        }
    }

    public static S2CClaimsAdminState decode(FriendlyByteBuf b) {
        // The initial list capacity is capped at 1024, while the loop still reads all n entries. A
        // negative count makes the ArrayList constructor throw IllegalArgumentException.
        boolean bypass = b.readBoolean(); int n = b.readVarInt(); List<Entry> out = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) out.add(new Entry(b.readUUID(), b.readUtf(48), b.readUtf(64),
                b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByte(), b.readUtf(16)));
        return new S2CClaimsAdminState(bypass, out);
    }

    public static void handle(S2CClaimsAdminState m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onClaims(m.bypass(), m.regions())));
    }
}
