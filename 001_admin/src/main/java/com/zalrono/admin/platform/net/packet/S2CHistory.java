package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: history view data. */
public record S2CHistory(List<Row> rows) {

    public record Row(UUID id, String name, long firstJoin, long lastSeen, long playMs,
                      String ip, String dim, int x, int y, int z, boolean online, boolean banned) {}

    /**
     * Fields are written in the exact order decode reads them; reordering or adding a field here
     * without the same change in decode shifts every later read.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130077_(r.id());
            buf.m_130072_(r.name(), 16);
            // Negative timestamps and durations are clamped to zero before writing, so an unset
            // value of -1 arrives as 0.
            buf.m_130103_(Math.max(0, r.firstJoin()));
            buf.m_130103_(Math.max(0, r.lastSeen()));
            buf.m_130103_(Math.max(0, r.playMs()));
            buf.m_130072_(r.ip(), 48);
            buf.m_130072_(r.dim(), 64);
            buf.m_130130_(r.x()); buf.m_130130_(r.y()); buf.m_130130_(r.z());
            buf.writeBoolean(r.online());
            buf.writeBoolean(r.banned());
        }
    }

    public static S2CHistory decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // The initial capacity is capped at 512 so a large count does not pre-allocate a huge
        // list; the loop still reads all n rows.
        List<Row> list = new ArrayList<>(Math.min(n, 512));
        for (int i = 0; i < n; i++) {
            list.add(new Row(buf.m_130259_(), buf.m_130136_(16), buf.m_130258_(), buf.m_130258_(),
                buf.m_130258_(), buf.m_130136_(48), buf.m_130136_(64),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean()));
        }
        return new S2CHistory(list);
    }

    public static void handle(S2CHistory msg, Supplier<NetworkEvent.Context> ctx) {
        // The client update runs on the main thread via enqueueWork, and only on the client dist,
        // so client-only classes are not loaded on a server.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientAdminData.onHistory(msg.rows())));
        ctx.get().setPacketHandled(true);
    }
}
