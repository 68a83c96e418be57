// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a menu with a title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
