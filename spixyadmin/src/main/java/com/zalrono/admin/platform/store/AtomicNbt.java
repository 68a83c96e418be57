/*
 * Writes a CompoundTag as compressed NBT by handing NbtIo.writeCompressed to AtomicFiles.write as
 * the stream writer for the target path.
 */
package com.zalrono.admin.platform.store;

import com.zalrono.admin.core.store.AtomicFiles;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Adapter {@link AtomicFiles#write} dla compressed-NBT. */
public final class AtomicNbt {
    private AtomicNbt() { }
    public static void write(CompoundTag tag, Path target) throws IOException {
        AtomicFiles.write(target, out -> NbtIo.writeCompressed(tag, out));
    }
}
