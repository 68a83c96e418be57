/*
 * Keeps clients informed of the license status. Each login gets the current value. After every
 * server tick, all online players get it again whenever the status differs from the previous tick,
 * and otherwise on every 100th tick (about five seconds at 20 ticks per second).
 */
package com.zalrono.admin.platform.events;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.S2CLicense;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Шлёт S2CLicense при входе игрока, при смене статуса лицензии и периодически по таймеру. */
@EventBusSubscriber(modid = "spixyadmin")
public final class LicenseEvents {
    private LicenseEvents() {}

    /**
     * Starts false, so when the server is licensed on its first tick, changed is true and a
     * broadcast goes out at once.
     */
    private static volatile boolean last = false;
    private static int ticks = 0;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            Net.send(sp, new S2CLicense(LicenseGate.isLicensed()));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        boolean now = LicenseGate.isLicensed();
        boolean changed = now != last;
        last = now;
        ticks++;
        if (!changed && ticks % 100 != 0) return; // раз в 100 тиков или при смене статуса
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        // last and ticks are already updated before this null check, so a tick without a server
        // still counts toward the 100-tick cycle.
        if (srv == null) return;
        for (ServerPlayer sp : srv.getPlayerList().getPlayers()) Net.send(sp, new S2CLicense(now));
    }
}
