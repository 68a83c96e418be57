// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.protocol;

/** A message the server sends down a player's connection. */
public interface Packet {
}
