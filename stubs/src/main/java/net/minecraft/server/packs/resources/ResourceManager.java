// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.packs.resources;

/** The loaded resource packs; the stand-in holds none, it is only handed to reload listeners. */
public class ResourceManager {
}
