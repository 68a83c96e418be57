// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.codec;

/** Writes a value of V into a buffer B and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
