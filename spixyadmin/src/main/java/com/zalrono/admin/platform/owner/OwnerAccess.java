/*
 * Stores one owner UUID as world saved data in the overworld and answers ownership checks from it.
 * get loads or creates the record; isOwner, owns and configured read it. assign changes it and
 * writes the file at once instead of waiting for the next autosave. A console-only command,
 * registered through the event bus, parses a strict UUID, calls assign and then resends panel
 * capabilities to every online player so their views match the new owner.
 */
package com.zalrono.admin.platform.owner;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.store.AtomicNbt;

import java.io.IOException;
import java.util.UUID;

import lombok.SneakyThrows;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "spixyadmin")
public final class OwnerAccess extends SavedData {
    /**
     * Serves both as the saved-data key and as the file name under the world's data folder, so get
     * and assign refer to the same record.
     */
    private static final String NAME = "spixyadmin_owner";
    private UUID owner;

    public static OwnerAccess get(MinecraftServer server) {
        // computeIfAbsent returns the cached instance, so every call within one server sees the
        // same object and the field changes assign makes.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(OwnerAccess::new, (tag, provider) -> load(tag)), NAME);
    }

    public static OwnerAccess load(CompoundTag tag) {
        OwnerAccess data = new OwnerAccess();
        // A missing key leaves owner null, which the checks below treat as no owner set.
        if (tag.hasUUID("owner")) data.owner = tag.getUUID("owner");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { return save(tag); }

    public CompoundTag save(CompoundTag tag) {
        if (owner != null) tag.putUUID("owner", owner);
        return tag;
    }

    public static boolean isOwner(ServerPlayer player) {
        // The host of a single-player world counts as owner without any stored UUID; with no
        // stored owner, the equals call against null is false.
        return player != null && (player.server.isSingleplayerOwner(player.getGameProfile())
                || player.getUUID().equals(get(player.server).owner));
    }

    public static boolean owns(MinecraftServer server, UUID id) {
        return id.equals(get(server).owner);
    }

    public static boolean configured(MinecraftServer server) {
        // Single-player worlds count as configured even with no stored owner, matching the host
        // rule in isOwner.
        return get(server).owner != null || server.isSingleplayer();
    }

    @SneakyThrows
    public static void assign(MinecraftServer server, UUID uuid) {
        OwnerAccess data = get(server);
        UUID oldOwner = data.owner;
        data.owner = uuid;
        CompoundTag wrapper = new CompoundTag();
        // The tag is nested under "data", the key the vanilla saved-data loader reads, so the file
        // written here loads back through get.
        wrapper.put("data", data.save(new CompoundTag()));
        // setDirty runs only after a successful write; on IOException the old owner is restored
        // before rethrowing, so a failed write leaves the previous owner in place. @SneakyThrows
        // lets the checked exception pass without a throws clause.
        try {
            AtomicNbt.write(wrapper, server.getWorldPath(LevelResource.ROOT).resolve("data/" + NAME + ".dat"));
            data.setDirty();
        } catch (IOException failure) {
            data.owner = oldOwner;
            throw failure;
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The requires check lets the command run only when its source is the server itself, such
        // as the console, and not a player.
        event.getDispatcher().register(Commands.literal("spixyadmin").then(Commands.literal("owner")
                .requires(source -> source.source == source.getServer())
                .then(Commands.argument("uuid", StringArgumentType.word()).executes(command -> {
                    try {
                        String raw = StringArgumentType.getString(command, "uuid");
                        UUID uuid = UUID.fromString(raw);
                        // UUID.fromString accepts short forms: "1-2-3-4-5" parses but prints as
                        // "00000001-0002-0003-0004-000000000005", so this round-trip comparison
                        // rejects it and only the full form passes.
                        if (!uuid.toString().equalsIgnoreCase(raw)) throw new IllegalArgumentException();
                        assign(command.getSource().getServer(), uuid);
                        for (ServerPlayer player : command.getSource().getServer().getPlayerList().getPlayers()) {
                            PanelService.sendCaps(player);
                        }
                        command.getSource().sendSuccess(() -> Component.literal("Zalrono Admin owner: " + uuid), false);
                        return 1;
                    } catch (Exception e) {
                        // Failures from parsing or from the write in assign both end here with
                        // result 0.
                        command.getSource().sendFailure(Component.literal(
                                "Owner was not changed. Use a full UUID; check server logs/storage."));
                        return 0;
                    }
                }))));
    }
}
