package com.zalrono.admin.platform.net.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Minimal context exposure kept behind the same method names used by handlers. */
public record PacketContext(IPayloadContext payload) {
    /**
     * Returns null when the payload's player is not a ServerPlayer, so callers must null-check
     * before acting.
     */
    public ServerPlayer getSender() {
        return payload.player() instanceof ServerPlayer player ? player : null;
    }

    public void enqueueWork(Runnable task) {
        payload.enqueueWork(task);
    }
}
