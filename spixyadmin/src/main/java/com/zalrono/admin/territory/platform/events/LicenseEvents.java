/*
 * Keeps clients in step with the license state. A login sends that player the license, regions and
 * selection. Each server tick compares the enforcement flag with its previous value and sends the
 * license to every online player when it changes, or on every 100th tick otherwise.
 */
package com.zalrono.admin.territory.platform.events;

import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.zalrono.ZalronoLicense;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "spixyadmin")
public final class LicenseEvents {
    private LicenseEvents() {
    }

    /**
     * Because `last` starts false, the first tick that sees enforcement on counts as a change and
     * sends right away.
     */
    private static volatile boolean last = false;
    /**
     * Incremented before the modulo check, so the periodic sends happen at ticks 100, 200 and so
     * on.
     */
    private static int ticks = 0;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ClaimService.sendLicense(player);
        ClaimService.sendRegions(player);
        ClaimService.sendSelection(player);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        boolean now = ZalronoLicense.enforcing();
        boolean edge = now != last;
        last = now;
        ticks++;
        // Resend on license state changes, otherwise every 100 ticks.
        if (!edge && ticks % 100 != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // There may be no running server; in that case nothing is sent.
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) ClaimService.sendLicense(player);
    }
}
