// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload's arrival. */
public interface IPayloadContext {
    /** The player on the receiving side: the sender on the server, the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
