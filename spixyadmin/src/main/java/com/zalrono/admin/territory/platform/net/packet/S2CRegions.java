/*
 * Server message carrying region descriptions for the client, each written and read by RegionDto.
 * Encode truncates to MAX_COUNT; decode rejects counts out of range before allocating. The client
 * handler passes the list to ClientClaimData.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.platform.net.RegionDto;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CRegions(List<RegionDto> regions) {
    public static final int MAX_COUNT = 4096;
    public void encode(FriendlyByteBuf buf) {
        // A list longer than MAX_COUNT is cut to its first 4096 regions without error.
        int limit = Math.min(MAX_COUNT, regions.size());
        buf.writeVarInt(limit);
        for (RegionDto d : regions.subList(0, limit)) d.write(buf);
    }
    public static S2CRegions decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Rejecting negative or oversized counts up front keeps the initial list capacity bounded
        // by MAX_COUNT.
        if (n < 0 || n > MAX_COUNT) {
            throw new IllegalArgumentException("Invalid packet count");
        }
        List<RegionDto> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(RegionDto.read(buf));
        return new S2CRegions(out);
    }
    public static void handle(S2CRegions msg, Supplier<PacketContext> supplier) {
        supplier.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientClaimData.onRegions(msg.regions())));
    }
}
