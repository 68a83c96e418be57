// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.item;

/** An item that places a minecart on a rail. */
public class MinecartItem extends Item {
    /**
     * The game's constructor also takes a minecart type.
     */
    public MinecartItem(Properties properties) {
        super(properties);
    }
}
