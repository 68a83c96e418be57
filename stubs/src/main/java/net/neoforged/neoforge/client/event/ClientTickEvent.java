// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Before the tick's work. */
    public static class Pre extends ClientTickEvent {
    }

    /** After the tick's work. */
    public static class Post extends ClientTickEvent {
    }
}
