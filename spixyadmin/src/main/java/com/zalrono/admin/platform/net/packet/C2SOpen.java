/*
 * Empty request sent when the panel opens. Its arrival alone makes the server push the license
 * data, the caller's capabilities and, for holders of MOD_CONFIGS, the config state.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.AdminService;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Panel megnyitás: a szerver elküldi a licenc-állapotot és a caps-ot,
 * MOD_CONFIGS jog esetén a config-állapotot is.
 */
public record C2SOpen() {

    /**
     * There is no payload, so encode writes nothing and decode reads nothing.
     */
    public void encode(FriendlyByteBuf buf) { }

    public static C2SOpen decode(FriendlyByteBuf buf) { return new C2SOpen(); }

    public static void handle(C2SOpen msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Replies go out in a fixed order: license first, then caps, and the config state only
            // after the capability check passes.
            if (sp == null) return;
            Net.send(sp, new S2CLicense(LicenseGate.data()));
            PanelService.sendCaps(sp);
            if (PanelService.hasCap(sp, Cap.MOD_CONFIGS)) AdminService.requestState(sp);
        });
    }
}
