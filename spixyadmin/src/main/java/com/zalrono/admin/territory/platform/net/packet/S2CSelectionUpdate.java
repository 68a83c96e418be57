/*
 * Carries one player's selection state from server to client: the two picked corners, the box
 * derived from them with its validation flags, the dimension, an optional resize target, and the
 * border and HUD display settings. encode and decode handle the same fields in the same order. The
 * corner, box and resize blocks go on the wire only when their presence flag is set. decode clamps
 * the display settings into fixed ranges, and handle passes the finished packet to
 * ClientClaimData.onSelection on the client.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.territory.client.ClientClaimData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/**
 * Server authoritative selection state for the local client.  The server sends
 * the selected endpoints, the computed selection box and the current validation
 * result.
 */
public final class S2CSelectionUpdate {
    /**
     * Each presence flag gates its own block on the wire; when a flag is false, decode leaves the
     * matching coordinates at 0 and overlapName at its empty default.
     */
    public boolean wand, hasA, hasB, hasBox, valid, tooBig, overlaps;
    public int ax, ay, az, bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ;
    public String overlapName = "", dimension = "";
    public UUID resizeId;
    public boolean externalOverlap;
    /**
     * These defaults only matter for packets built locally; decode overwrites every one of them
     * with the value it reads.
     */
    public boolean showSelectionHud = true;
    public boolean showBorders = true;
    public int borderRenderDistance = 192;
    public int borderRgb = 8150271;
    public double borderOpacity = 0.04;

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(wand);
        b.writeBoolean(hasA); if (hasA) { b.writeVarInt(ax); b.writeVarInt(ay); b.writeVarInt(az); }
        b.writeBoolean(hasB); if (hasB) { b.writeVarInt(bx); b.writeVarInt(by); b.writeVarInt(bz); }
        b.writeBoolean(hasBox);
        if (hasBox) {
            b.writeVarInt(minX); b.writeVarInt(minY); b.writeVarInt(minZ);
            b.writeVarInt(maxX); b.writeVarInt(maxY); b.writeVarInt(maxZ);
            b.writeBoolean(valid); b.writeBoolean(tooBig); b.writeBoolean(overlaps);
            // The 64-character cap must match readUtf(64) in decode, and a null name is sent as an
            // empty string.
            b.writeUtf(overlapName == null ? "" : overlapName, 64);
        }
        b.writeUtf(dimension == null ? "" : dimension, 128);
        b.writeBoolean(resizeId != null);
        if (resizeId != null) b.writeUUID(resizeId);
        b.writeBoolean(externalOverlap);
        b.writeBoolean(showSelectionHud);
        b.writeBoolean(showBorders);
        b.writeVarInt(borderRenderDistance);
        b.writeInt(borderRgb);
        b.writeDouble(borderOpacity);
    }

    public static S2CSelectionUpdate decode(FriendlyByteBuf b) {
        S2CSelectionUpdate p = new S2CSelectionUpdate();
        p.wand = b.readBoolean();
        p.hasA = b.readBoolean(); if (p.hasA) { p.ax = b.readVarInt(); p.ay = b.readVarInt(); p.az = b.readVarInt(); }
        p.hasB = b.readBoolean(); if (p.hasB) { p.bx = b.readVarInt(); p.by = b.readVarInt(); p.bz = b.readVarInt(); }
        p.hasBox = b.readBoolean();
        if (p.hasBox) {
            p.minX = b.readVarInt(); p.minY = b.readVarInt(); p.minZ = b.readVarInt();
            p.maxX = b.readVarInt(); p.maxY = b.readVarInt(); p.maxZ = b.readVarInt();
            p.valid = b.readBoolean(); p.tooBig = b.readBoolean(); p.overlaps = b.readBoolean();
            p.overlapName = b.readUtf(64);
        }
        p.dimension = b.readUtf(128);
        if (b.readBoolean()) p.resizeId = b.readUUID();
        p.externalOverlap = b.readBoolean();
        p.showSelectionHud = b.readBoolean();
        p.showBorders = b.readBoolean();
        // A value of 300 becomes 256 and 10 becomes 32, so the client keeps the 32..256 range
        // whatever the sender wrote.
        p.borderRenderDistance = Math.max(32, Math.min(256, b.readVarInt()));
        // Only the low 24 bits are kept, so 0xFF123456 reads as 0x123456.
        p.borderRgb = b.readInt() & 0xffffff;
        double opacity = b.readDouble();
        // A NaN or infinite opacity falls back to 0.04, and finite values are pinned to 0..0.2, so
        // 0.5 becomes 0.2 and -1 becomes 0.
        p.borderOpacity = Double.isFinite(opacity)
                ? Math.max(0, Math.min(0.2, opacity))
                : 0.04;
        return p;
    }

    public static void handle(S2CSelectionUpdate msg, Supplier<PacketContext> ctx) {
        // The client work is queued through the packet context rather than run inline, and it is
        // dispatched only for Dist.CLIENT.
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientClaimData.onSelection(msg)));
    }
}
