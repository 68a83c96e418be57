/*
 * Adapts NeoForge's payload registrar to a Forge-style channel: each message class is wrapped in
 * one private Envelope payload, with a per-class payload type whose id joins the channel name and
 * the lowercased class name. Call begin during the payload registration event, then
 * registerMessage once per class. Registration stores the class-to-type mapping, which send and
 * sendToServer later use to wrap outgoing objects. Incoming envelopes are decoded by the supplied
 * decoder and passed, unwrapped, to the supplied handler with a PacketContext.
 */
package com.zalrono.admin.platform.net.neoforge;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Small Forge-shaped adapter over NeoForge's custom payload registrars. */
public final class PayloadChannel {

    /**
     * Chooses which registrar method a message is registered with, server-bound or client-bound.
     */
    public enum Direction {PLAY_TO_SERVER, PLAY_TO_CLIENT}

    /**
     * One record type carries every message; the body is the message object, and type tells the
     * codec and the handlers which message class it holds.
     */
    private record Envelope(CustomPacketPayload.Type<Envelope> type, Object body) implements CustomPacketPayload {
    }

    private final String name;
    private final String version;
    /**
     * Insertion order is kept so isRemotePresent can probe the first registered type.
     */
    private final Map<Class<?>, CustomPacketPayload.Type<Envelope>> types = new LinkedHashMap<>();
    /**
     * Stays null until begin runs; registerMessage calls methods on it.
     */
    private PayloadRegistrar registrar;

    public PayloadChannel(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * May run only once per channel; a second call throws instead of replacing the registrar.
     */
    public void begin(RegisterPayloadHandlersEvent event) {
        if (this.registrar != null) {
            throw new IllegalStateException("Payloads already registered: " + this.name);
        }
        // The registrar is versioned with this channel's version and marked optional, so
        // connections are not refused over these payloads.
        this.registrar = event.registrar(this.version).optional();
    }

    /**
     * Derives the direction from the class's simple name: C2SHello becomes PLAY_TO_SERVER,
     * S2C-prefixed names become PLAY_TO_CLIENT, and a name such as Hello throws.
     */
    public <T> void registerMessage(int legacyId, Class<T> type, BiConsumer<T, FriendlyByteBuf> encode,
            Function<FriendlyByteBuf, T> decode, BiConsumer<T, Supplier<PacketContext>> handler) {
        String simpleName = type.getSimpleName();
        if (!simpleName.startsWith("C2S") && !simpleName.startsWith("S2C")) {
            throw new IllegalArgumentException("Explicit direction required");
        }
        registerMessage(legacyId, type, encode, decode, handler,
                Optional.of(simpleName.startsWith("C2S") ? Direction.PLAY_TO_SERVER : Direction.PLAY_TO_CLIENT));
    }

    /**
     * For a channel named main and class C2SHello the id is spixyadmin:main/c2shello; the numeric
     * id is not used. A duplicate class throws before any codec is built.
     */
    public <T> void registerMessage(int ignoredLegacyId, Class<T> type, BiConsumer<T, FriendlyByteBuf> encode,
            Function<FriendlyByteBuf, T> decode, BiConsumer<T, Supplier<PacketContext>> handler,
            Optional<Direction> direction) {
        CustomPacketPayload.Type<Envelope> payloadType = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("spixyadmin", this.name + "/" + type.getSimpleName().toLowerCase(Locale.ROOT)));
        if (types.putIfAbsent(type, payloadType) != null) {
            throw new IllegalArgumentException("Duplicate payload " + type);
        }
        // Decoding tags the body with this payload type; encoding casts the body back to the
        // registered class before calling the supplied encoder.
        StreamCodec<RegistryFriendlyByteBuf, Envelope> codec = new StreamCodec<>() {
            @Override
            public Envelope decode(RegistryFriendlyByteBuf buffer) {
                return new Envelope(payloadType, decode.apply(buffer));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Envelope envelope) {
                encode.accept(type.cast(envelope.body), buffer);
            }
        };
        // Each get() on the supplier builds a fresh PacketContext around the same NeoForge
        // context.
        IPayloadHandler<Envelope> codecHandler = (payload, context) ->
                handler.accept(type.cast(payload.body), () -> new PacketContext(context));
        // An empty direction throws NoSuchElementException here, after the type is already stored
        // in types.
        if (direction.orElseThrow() == Direction.PLAY_TO_SERVER) {
            this.registrar.playToServer(payloadType, codec, codecHandler);
        } else {
            this.registrar.playToClient(payloadType, codec, codecHandler);
        }
    }

    /**
     * Throws for an unregistered class; otherwise the packet is silently dropped when the player's
     * connection does not have this payload.
     */
    public void send(ServerPlayer player, Object packet) {
        Envelope envelope = wrap(packet);
        // Only send to clients that have this payload channel.
        if (player.connection.hasChannel(envelope.type())) {
            PacketDistributor.sendToPlayer(player, envelope);
        }
    }

    /**
     * Sends without checking whether the server has the channel.
     */
    public void sendToServer(Object packet) {
        PacketDistributor.sendToServer(wrap(packet));
    }

    /**
     * Returns false when nothing is registered; otherwise only the first registered payload id is
     * checked on the PLAY protocol.
     */
    public boolean isRemotePresent(Connection connection) {
        return !this.types.isEmpty() && NetworkRegistry.hasChannel(connection, ConnectionProtocol.PLAY,
                this.types.values().iterator().next().id());
    }

    /**
     * The lookup uses the exact runtime class, so only the registered classes themselves resolve.
     */
    private Envelope wrap(Object packet) {
        CustomPacketPayload.Type<Envelope> type = this.types.get(packet.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Unregistered payload " + packet.getClass());
        }
        return new Envelope(type, packet);
    }
}
