// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The SavedData of a level, each under <dataFolder>/<name>.dat. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    /** The loaded instance, else the one read from its file, else a fresh one. */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T fresh = factory.constructor().get();
        set(name, fresh);
        return fresh;
    }

    /** The loaded instance, else the one read from its file, else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            data = readSavedData(factory, name);
            if (data != null) cache.put(name, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) return null;
        // Only IOException is caught; the game catches any exception while loading.
        try {
            CompoundTag envelope = NbtIo.readCompressed(file);
            // DataVersion is ignored here; the game upgrades older data before deserializing.
            return factory.deserializer().apply(envelope.getCompound("data"), registries);
        } catch (IOException e) {
            // An unreadable file counts as missing, so a fresh instance takes its place.
            System.err.println("Error loading saved data " + name + ": " + e);
            return null;
        }
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty instance to its file. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            try {
                data.save(getDataFile(name), registries);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save " + name, e);
            }
        });
    }
}
