// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.phys.shapes;

/** The shape of a block cell; here either empty or the full cube. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }
}
