/*
 * Carries a config save for one mod: a slug, the config JSON as a length-prefixed UTF-8 byte
 * array, and two optional trailing fields. No flag marks whether the optional fields are present;
 * decode infers it from whether bytes remain, so they must stay last. handle passes all four
 * values, possibly null, to AdminService.save.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.AdminService;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Config-mentés kérés. {@code expectedConfigVersion/requestId} opcionális: csak akkor kerülnek
 * a bufferbe, ha megvannak; a requestId csak expectedConfigVersion mellett.
 */
public record C2SSave(String modSlug, String configJson,
                      Long expectedConfigVersion, UUID requestId) {

    /**
     * Largest JSON byte array decode accepts, in bytes; a longer array makes readByteArray fail.
     */
    private static final int MAX_JSON = 65536;

    /** Alak expectedConfigVersion és requestId nélkül. */
    public C2SSave(String modSlug, String configJson) {
        this(modSlug, configJson, null, null);
    }

    /** Alak expectedConfigVersion-nel, requestId nélkül. */
    public C2SSave(String modSlug, String configJson, Long expectedConfigVersion) {
        this(modSlug, configJson, expectedConfigVersion, null);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(modSlug, 64);
        buf.writeByteArray(configJson.getBytes(StandardCharsets.UTF_8));
        if (expectedConfigVersion != null) {
            buf.writeVarLong(expectedConfigVersion);
            // requestId is written only after a version. Version 7 with a null id sends just the
            // VarLong, while a null version sends neither field, whatever the id.
            if (requestId != null) buf.writeUUID(requestId);
        }
    }

    public static C2SSave decode(FriendlyByteBuf buf) {
        String modSlug = buf.readUtf(64);
        byte[] bytes = buf.readByteArray(MAX_JSON);
        // Each optional field is read only if bytes remain, which matches encode's nesting.
        Long expected = buf.isReadable() ? Long.valueOf(buf.readVarLong()) : null;
        UUID rid = buf.isReadable() ? buf.readUUID() : null;
        return new C2SSave(modSlug, new String(bytes, StandardCharsets.UTF_8), expected, rid);
    }

    public static void handle(C2SSave msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) AdminService.save(sp, msg.modSlug(), msg.configJson(),
                    msg.expectedConfigVersion(), msg.requestId());
        });
    }
}
