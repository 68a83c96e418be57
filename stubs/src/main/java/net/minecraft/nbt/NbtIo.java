// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The binary NBT form: a root compound as type byte, empty name and payload; each entry of a compound
 * is type byte, name (modified UTF-8) and payload, closed by an end byte. "Compressed" means gzip.
 */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /**
     * Leaves the caller's stream open, whereas the game's writeCompressed closes it when done.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, out);
        out.flush();
        // Ends the gzip data but leaves the caller's stream open.
        gzip.finish();
        stream.flush();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream stream = Files.newOutputStream(path)) {
            writeCompressed(tag, stream);
        }
    }

    /**
     * Takes no size accounter and does not close the stream; the game's version takes an
     * NbtAccounter that caps the bytes read, and closes the stream.
     */
    public static CompoundTag readCompressed(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        return read(in);
    }

    public static CompoundTag readCompressed(Path path) throws IOException {
        try (InputStream stream = Files.newInputStream(path)) {
            return readCompressed(stream);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested too deeply");
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                if (n < 0) throw new IOException("Negative array length");
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                if (n < 0) throw new IOException("Negative list length");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = in.readByte()) != Tag.TAG_END) {
                    String name = in.readUTF();
                    compound.put(name, readPayload(entryType, in, depth + 1));
                }
                return compound;
            }
            // Byte arrays (type 7) and long arrays (type 12) end here as unknown types, though the
            // game reads both.
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
