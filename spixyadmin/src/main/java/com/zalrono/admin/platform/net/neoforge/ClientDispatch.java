package com.zalrono.admin.platform.net.neoforge;

import java.util.function.Supplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/** Forge-shaped side check for packet handlers that touch client-only classes. */
public final class ClientDispatch {
    private ClientDispatch() {}

    /**
     * Runs the task only when this process runs as {@code dist}. The supplier is opened only then,
     * so a dedicated server never loads the client classes the task refers to.
     */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> task) {
        // FMLEnvironment.dist is the physical side, so a singleplayer client with its integrated
        // server still counts as CLIENT.
        if (FMLEnvironment.dist == dist) {
            task.get().run();
        }
    }
}
