// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

/** A piston, plain or sticky. */
public class PistonBaseBlock extends Block {
    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, Properties properties) {
        super(properties);
        this.isSticky = sticky;
    }
}
