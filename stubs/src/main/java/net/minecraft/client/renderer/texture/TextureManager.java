// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.renderer.texture;

/** Owns the loaded textures; none are loaded here. */
public class TextureManager {
}
