// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item or a block). */
public interface ItemLike {
    Item asItem();
}
