// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.block;

/** A block kind the mod tells apart by class. */
public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(Properties properties) {
        super(properties);
    }
}
