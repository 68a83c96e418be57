/*
 * World-level saved data that holds the adventure catalog (board, quests, events, tutorial) and
 * each event's participant progress, under the name spixyadmin_adventures in overworld data
 * storage. The catalog is stored as one Gson JSON string inside NBT, and participants as NBT lists
 * of UUID and progress. `load` validates the whole catalog; any RuntimeException is logged and a
 * default store returned, which drops the catalog and all participants. `flush` writes the
 * document through AtomicNbt. `totals` caches event sums, and those sums go stale unless
 * `invalidateTotal` is called after participant progress changes.
 */
package com.zalrono.admin.platform.adventure;

import com.google.gson.Gson;
import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.platform.store.AtomicNbt;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** One atomic SavedData document. Corrupt snapshots disable the feature rather than mutating. */
public final class AdventureStore extends SavedData {
    public static final Gson JSON = new Gson();
    private static final String NAME = "spixyadmin_adventures";

    /**
     * Starts at 1, and `load` never yields a value below 1.
     */
    public long revision = 1L;
    public Adventure.Board board = new Adventure.Board(
            false, Adventure.Selection.ALL, 3, 0, 0L, new Random().nextLong());
    public final Map<String, Adventure.Quest> quests = new LinkedHashMap<>();
    public final Map<String, Adventure.Event> events = new LinkedHashMap<>();
    public Adventure.Tutorial tutorial = AdventureTemplates.tutorial();
    /**
     * Maps event id to player UUID to that player's progress.
     */
    public final Map<String, Map<UUID, Integer>> participants = new HashMap<>();
    /**
     * An in-memory cache of summed progress per event. It is not saved.
     */
    private final Map<String, Long> totals = new HashMap<>();

    /**
     * This loads the stored tag through `load` if one exists, otherwise builds a default store.
     * The registry provider is not used.
     */
    public static AdventureStore get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AdventureStore::new, (tag, provider) -> load(tag)), NAME);
    }

    /** Snapshot of the catalog as written to disk. */
    public record Catalog(long revision, Adventure.Board board, List<Adventure.Quest> quests,
            List<Adventure.Event> events, Adventure.Tutorial tutorial) {}

    public Catalog catalog() {
        // `List.copyOf` makes the snapshot's lists independent of later changes to the maps.
        return new Catalog(revision, board, List.copyOf(quests.values()),
                List.copyOf(events.values()), tutorial);
    }

    public static AdventureStore load(CompoundTag tag) {
        AdventureStore store = new AdventureStore();
        // Quests and events enter the store's maps during validation. If a later check throws,
        // they are discarded with the store. A tag without "catalog" keeps the defaults and an
        // empty event map.
        if (tag.contains("catalog")) try {
            Catalog catalog = JSON.fromJson(tag.getString("catalog"), Catalog.class);
            catalog.board.validate();
            catalog.tutorial.validate();
            // The limits are at most 64 quests and 16 events.
            if (catalog.quests.size() > 64 || catalog.events.size() > 16) throw new IllegalArgumentException("catalog limit");
            for (Adventure.Quest quest : catalog.quests) {
                quest.validate(false);
                store.quests.put(quest.id(), quest);
            }
            Adventure.validateChains(store.quests.values());
            for (Adventure.Event event : catalog.events) {
                event.validate();
                store.events.put(event.id(), event);
            }
            // A stored revision of 0 or below becomes 1.
            store.revision = Math.max(1L, catalog.revision);
            store.board = catalog.board;
            store.tutorial = catalog.tutorial;
        } catch (RuntimeException error) {
            ZalronoAdmin.LOG.error("[Zalrono Admin] Adventure catalog invalid; disabled until repaired: {}", error.toString());
            return new AdventureStore();
        }
        // Participants are read only for events in the validated catalog, so lists for other ids
        // are dropped. Each list is read up to 1024 entries. Entries without a UUID are skipped,
        // negative progress becomes 0, and for a repeated UUID the last entry wins.
        CompoundTag participants = tag.getCompound("participants");
        for (String id : store.events.keySet()) {
            ListTag list = participants.getList(id, 10);
            LinkedHashMap<UUID, Integer> entries = new LinkedHashMap<>();
            for (int index = 0; index < Math.min(list.size(), 1024); ++index) {
                CompoundTag entry = list.getCompound(index);
                if (entry.hasUUID("id")) entries.put(entry.getUUID("id"), Math.max(0, entry.getInt("progress")));
            }
            store.participants.put(id, entries);
        }
        return store;
    }
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) { return save(tag); }

    public CompoundTag save(CompoundTag tag) {
        // Writing applies none of the limits that `load` enforces.
        tag.putString("catalog", JSON.toJson(catalog()));
        CompoundTag parts = new CompoundTag();
        participants.forEach((id, map) -> {
            ListTag list = new ListTag();
            map.forEach((uuid, progress) -> {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("id", uuid);
                entry.putInt("progress", progress);
                list.add(entry);
            });
            parts.put(id, list);
        });
        tag.put("participants", parts);
        return tag;
    }

    /** Writes the store atomically to the world's data folder. */
    public void flush(MinecraftServer server) throws IOException {
        CompoundTag wrap = new CompoundTag();
        // The document is wrapped under "data". Once written, the store is marked clean.
        wrap.put("data", save(new CompoundTag()));
        AtomicNbt.write(wrap, server.getWorldPath(LevelResource.ROOT).resolve("data/" + NAME + ".dat"));
        setDirty(false);
    }

    /**
     * Only the catalog is replaced, with no validation and no clamping of the revision.
     * Participants and cached totals are left as they are.
     */
    public void restore(Catalog catalog) {
        revision = catalog.revision;
        board = catalog.board;
        tutorial = catalog.tutorial;
        quests.clear();
        catalog.quests.forEach(quest -> quests.put(quest.id(), quest));
        events.clear();
        catalog.events.forEach(event -> events.put(event.id(), event));
    }

    public Map<UUID, Integer> members(String eventId) {
        // An unknown event id gets an empty map, which is then stored and saved.
        return participants.computeIfAbsent(eventId, ignored -> new LinkedHashMap<>());
    }

    public void invalidateTotal(String eventId) { totals.remove(eventId); }

    public int total(String eventId, int goal) {
        // The sum is computed once and cached until `invalidateTotal`. It is summed as a long and
        // capped at the goal only on return, so the same cache serves any goal. Progress of 700
        // and 500 with a goal of 1000 returns 1000.
        long sum = totals.computeIfAbsent(eventId, ignored -> members(ignored)
                .values().stream().mapToLong(Integer::longValue).sum());
        return (int) Math.min(goal, sum);
    }
}
