// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network;

/** The phase a connection is in; payload channels here belong to PLAY. */
public enum ConnectionProtocol {
    PLAY
}
