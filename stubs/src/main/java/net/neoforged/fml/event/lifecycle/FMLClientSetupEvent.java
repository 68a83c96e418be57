// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Client setup, posted on the mod bus. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final Executor mainThread;

    /** mainThread runs the queued work (the client's Render thread, or Runnable::run). */
    public FMLClientSetupEvent(Executor mainThread) {
        this.mainThread = mainThread;
    }

    /** Runs work on the main thread. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, mainThread);
    }
}
