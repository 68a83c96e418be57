// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;

/**
 * All registered payload types (one static registry: the server and the in-process client share it),
 * and the delivery of payloads: encoded into bytes by the type's codec, decoded from a copy of those
 * bytes on the receiving side, and handled on that side's main thread.
 */
public final class NetworkRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private record Context(Player player, Executor mainThread) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, mainThread);
        }
    }

    private NetworkRegistry() {
    }

    /** Throws when the id is already registered. */
    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        ResourceLocation id = type.id();
        if (TO_SERVER.containsKey(id) || TO_CLIENT.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
        (toServer ? TO_SERVER : TO_CLIENT).put(id, new Registration<>(type, codec, handler));
    }

    /** The ids of every registered payload type, both directions. */
    public static Set<ResourceLocation> getRegisteredChannels() {
        Set<ResourceLocation> ids = new HashSet<>(TO_SERVER.keySet());
        ids.addAll(TO_CLIENT.keySet());
        return ids;
    }

    /** True when this side registered the channel and the remote side of the connection did too. */
    public static boolean hasChannel(Connection connection, ConnectionProtocol protocol, ResourceLocation id) {
        return protocol == ConnectionProtocol.PLAY && (TO_SERVER.containsKey(id) || TO_CLIENT.containsKey(id))
                && connection.hasChannel(id);
    }

    /**
     * Encodes the payload for the player; if the player's connection leads to the in-process client,
     * it is decoded and handled on the client's Render thread. Returns false when it was dropped
     * (channel missing on either side, or the codec failed).
     */
    public static boolean sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = TO_CLIENT.get(payload.type().id());
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for play-to-client");
        }
        Connection connection = player.connection.getConnection();
        if (!hasChannel(connection, ConnectionProtocol.PLAY, payload.type().id())) return false;
        RegistryAccess access = player.server.registryAccess();
        byte[] bytes = encode(registration, payload, access);
        if (bytes == null) return false;
        // Only the in-process client gets the payload. For a remote client nothing goes out, yet
        // true is returned, where the host would send it over the network.
        if (connection.isClientBound()) {
            Minecraft client = Minecraft.getInstance();
            receive(registration, bytes, access, client::execute, () -> client.player);
        }
        return true;
    }

    /** Sends from the in-process client to the server player bound to it; dropped when there is none. */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration<?> registration = TO_SERVER.get(payload.type().id());
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for play-to-server");
        }
        // Only an in-process server is reached; the host sends to a remote server over the
        // network.
        Connection connection = Connection.clientBound();
        if (connection == null || !connection.isConnected() || connection.getPacketListener() == null
                || !hasChannel(connection, ConnectionProtocol.PLAY, payload.type().id())) {
            return;
        }
        ServerPlayer player = connection.getPacketListener().player;
        RegistryAccess access = player.server.registryAccess();
        byte[] bytes = encode(registration, payload, access);
        if (bytes == null) return;
        receive(registration, bytes, access, player.server::execute, () -> player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> byte[] encode(Registration<T> registration,
            CustomPacketPayload payload, RegistryAccess access) {
        try {
            ByteBuf raw = Unpooled.buffer();
            registration.codec().encode(new RegistryFriendlyByteBuf(raw, access), (T) payload);
            byte[] bytes = new byte[raw.readableBytes()];
            raw.readBytes(bytes);
            return bytes;
        } catch (RuntimeException e) {
            LOGGER.error("Failed to encode payload {}", registration.type().id(), e);
            return null;
        }
    }

    /** On the receiving thread: decodes (all bytes must be read) and calls the handler. */
    private static <T extends CustomPacketPayload> void receive(Registration<T> registration, byte[] bytes,
            RegistryAccess access, Executor mainThread, Supplier<? extends Player> player) {
        mainThread.execute(() -> {
            try {
                RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), access);
                T decoded = registration.codec().decode(buffer);
                if (buffer.isReadable()) {
                    throw new IllegalStateException("Payload " + registration.type().id() + " left unread bytes");
                }
                registration.handler().handle(decoded, new Context(player.get(), mainThread));
            } catch (RuntimeException e) {
                LOGGER.error("Failed to handle payload {}", registration.type().id(), e);
            }
        });
    }
}
