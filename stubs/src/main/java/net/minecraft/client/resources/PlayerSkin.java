// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/** The textures of a player's skin. */
public record PlayerSkin(ResourceLocation texture) {
}
