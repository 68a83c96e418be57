// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.packs.resources;

/** Told each time the resources are reloaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
