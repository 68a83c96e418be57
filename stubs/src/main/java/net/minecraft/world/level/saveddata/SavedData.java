// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** World data kept in a file of its own; written when dirty. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** Writes {data: ..., DataVersion: ...} compressed to the file, if dirty. */
    public void save(Path file, HolderLookup.Provider registries) throws IOException {
        if (!isDirty()) return;
        CompoundTag envelope = new CompoundTag();
        envelope.put("data", save(new CompoundTag(), registries));
        envelope.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        Files.createDirectories(file.getParent());
        // A write error throws here and leaves the data dirty; the game logs it and clears dirty
        // anyway.
        NbtIo.writeCompressed(envelope, file);
        setDirty(false);
    }

    /** How to make a fresh instance and how to load one from its saved compound. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                               BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
