// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * A Netty buffer with Minecraft's encodings: VarInt/VarLong (7 bits per byte, high bit = more),
 * UTF-8 strings with a VarInt byte length, UUIDs as two longs, enums by ordinal, byte arrays with a
 * VarInt length. The write methods return this buffer so they chain.
 */
public class FriendlyByteBuf {
    /**
     * The real FriendlyByteBuf extends ByteBuf itself. This stub only wraps one, so raw ByteBuf
     * methods are not callable on it.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** Throws when more than 5 bytes are used. */
    public int readVarInt() {
        int value = 0;
        for (int i = 0; ; i++) {
            if (i == 5) throw new RuntimeException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** Throws when more than 10 bytes are used. */
    public long readVarLong() {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i == 10) throw new RuntimeException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    /** Throws for an ordinal the enum does not have. */
    public <T extends Enum<T>> T readEnum(Class<T> type) {
        T[] values = type.getEnumConstants();
        int ordinal = readVarInt();
        if (ordinal < 0 || ordinal >= values.length) {
            // The real readEnum just indexes the constants array, so a bad ordinal there throws
            // ArrayIndexOutOfBoundsException instead.
            throw new IllegalArgumentException("Bad ordinal " + ordinal + " for " + type.getSimpleName());
        }
        return values[ordinal];
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, Short.MAX_VALUE);
    }

    /** Throws when the text has more than maxLength characters. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(Short.MAX_VALUE);
    }

    /** Throws when the string read is longer than maxLength characters (or its bytes could not be). */
    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes < 0 || bytes > maxLength * 3L) {
            // Oversized strings throw IllegalArgumentException here. The real class throws Netty's
            // DecoderException, and EncoderException when writing.
            throw new IllegalArgumentException("String too big (" + bytes + " bytes encoded, max " + maxLength + " characters)");
        }
        if (bytes > source.readableBytes()) throw new IndexOutOfBoundsException("String longer than the buffer");
        String text = source.toString(source.readerIndex(), bytes, StandardCharsets.UTF_8);
        source.skipBytes(bytes);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        source.writeBytes(data);
        return this;
    }

    /** Throws when the stored length is above maxLength. */
    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        // The real method throws Netty's DecoderException for this, not IllegalArgumentException.
        if (n < 0 || n > maxLength) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] data = new byte[n];
        source.readBytes(data);
        return data;
    }

    /** The position as one long: x 26 bits, z 26 bits, y 12 bits. */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        long packed = ((long) pos.getX() & 0x3FFFFFFL) << 38 | ((long) pos.getZ() & 0x3FFFFFFL) << 12 | ((long) pos.getY() & 0xFFFL);
        source.writeLong(packed);
        return this;
    }

    public BlockPos readBlockPos() {
        long packed = source.readLong();
        int x = (int) (packed >> 38);
        int y = (int) (packed << 52 >> 52);
        int z = (int) (packed << 26 >> 38);
        return new BlockPos(x, y, z);
    }
}
