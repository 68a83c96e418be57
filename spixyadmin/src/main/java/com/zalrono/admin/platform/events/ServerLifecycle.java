/*
 * Hooks the server start and stop events. On start it stores the running server in ServerHandle
 * and resets per-run state in the client protocol, notify, monitor, server-ops and optimization
 * services. On stop it clears the handle and resets the update, protocol, server-ops, announcement
 * and optimization state.
 */
package com.zalrono.admin.platform.events;

import com.zalrono.admin.ServerHandle;
import com.zalrono.admin.platform.announce.AnnounceService;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.panel.MonitorService;
import com.zalrono.admin.platform.panel.NotifyService;
import com.zalrono.admin.platform.panel.OptimizationService;
import com.zalrono.admin.platform.panel.ServerOps;
import com.zalrono.admin.platform.update.UpdateService;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "spixyadmin")
public final class ServerLifecycle {

    private ServerLifecycle() {}

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        ServerHandle.set(event.getServer());
        // Reset transient per-run state.
        ClientProto.clear();
        NotifyService.reset();
        MonitorService.reset();
        ServerOps.reset();
        OptimizationService.reset();
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        ServerHandle.clear();
        UpdateService.reset();
        // ClientProto, ServerOps and OptimizationService are cleared on both events, NotifyService
        // and MonitorService only at start, and UpdateService and AnnounceService only at stop.
        ClientProto.clear();
        ServerOps.reset();
        AnnounceService.clearAll();
        OptimizationService.reset();
    }
}
