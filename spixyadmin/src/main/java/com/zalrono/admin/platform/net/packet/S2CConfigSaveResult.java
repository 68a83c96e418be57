/*
 * Reports the outcome of a config save to the client: slug, success flag, code, version, config
 * text and a request id. decode reads the fields in the order encode writes them, and handle hands
 * the whole record to ClientAdminData.onConfigSave.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Wynik zapisu configu (ok / kod / wersja / config). */
public record S2CConfigSaveResult(String slug, boolean ok, String code, long version, String config, UUID requestId) {

    /**
     * Sentinel id used by the five-argument constructor. encode also writes it in place of a null
     * requestId, so a UUID is always on the wire.
     */
    private static final UUID ZERO = new UUID(0L, 0L);

    /** Konstruktor bez requestId (ustawia ZERO). */
    public S2CConfigSaveResult(String slug, boolean ok, String code, long version, String config) {
        this(slug, ok, code, version, config, ZERO);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(slug, 64); buf.writeBoolean(ok); buf.writeUtf(code, 64);
        // The config goes out as a length-prefixed UTF-8 byte array rather than through writeUtf.
        // decode accepts at most 65536 bytes, so a longer encoded config makes reading throw.
        buf.writeVarLong(version); buf.writeByteArray(config.getBytes(StandardCharsets.UTF_8));
        buf.writeUUID(requestId == null ? ZERO : requestId);
    }

    public static S2CConfigSaveResult decode(FriendlyByteBuf buf) {
        return new S2CConfigSaveResult(buf.readUtf(64), buf.readBoolean(), buf.readUtf(64),
                buf.readVarLong(), new String(buf.readByteArray(65536), StandardCharsets.UTF_8), buf.readUUID());
    }

    public static void handle(S2CConfigSaveResult msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onConfigSave(msg)));
    }
}
