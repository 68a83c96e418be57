// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The link between the server and one player's game. It knows the payload channels the remote side
 * registered. At most one connection at a time is bound to the in-process client (the host binds
 * it); payloads on that one reach the client, on all others they are only recorded.
 */
public class Connection {
    /**
     * The real Connection has no such static binding and no listener setter; in-process routing
     * here is the stub's own.
     */
    private static volatile Connection clientBound;

    private final SocketAddress remoteAddress;
    private final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();
    private volatile ServerGamePacketListenerImpl listener;
    private volatile boolean connected = true;

    public Connection(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /** The connection that leads to the in-process client, or null. */
    public static Connection clientBound() {
        return clientBound;
    }

    /** Host: this connection now leads to the in-process client, which has every registered channel. */
    public void bindToClient() {
        registerChannels(NetworkRegistry.getRegisteredChannels());
        clientBound = this;
    }

    /** Host: the client has left; this connection no longer leads to it. */
    public void unbindClient() {
        if (clientBound == this) clientBound = null;
    }

    public boolean isClientBound() {
        return clientBound == this;
    }

    /** Host: the payload channels the remote side registered. */
    public void registerChannels(Collection<ResourceLocation> ids) {
        channels.addAll(ids);
    }

    public boolean hasChannel(ResourceLocation id) {
        return channels.contains(id);
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setListener(ServerGamePacketListenerImpl listener) {
        this.listener = listener;
    }

    /** The server side's handler of this connection (null before the player is placed). */
    public ServerGamePacketListenerImpl getPacketListener() {
        return listener;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Closes the link; the reason is what the player's screen shows (recorded by the listener). */
    public void disconnect(Component reason) {
        // The reason is ignored here, while the real Connection keeps it and closes its Netty
        // channel.
        connected = false;
        unbindClient();
    }
}
