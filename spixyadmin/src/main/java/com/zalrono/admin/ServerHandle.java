package com.zalrono.admin;

import net.minecraft.server.MinecraftServer;

/** Holds the running server between its start and its stop. */
public final class ServerHandle {
    private ServerHandle() {}

    /**
     * Volatile so every thread reads the latest set or clear.
     */
    private static volatile MinecraftServer server;

    public static void set(MinecraftServer s) {
        server = s;
    }

    public static void clear() {
        server = null;
    }
}
