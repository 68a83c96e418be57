// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value. The ids are the type bytes of the binary form (NbtIo). */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    /**
     * Unlike Minecraft: no byte or long arrays.
     */
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    /** Accepted by contains(key, type) for any number type. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    String getAsString();

    /** Writes the payload only (no type byte, no name). */
    void write(DataOutput out) throws IOException;
}
