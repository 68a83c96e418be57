// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.item;

/** An item kind the mod tells apart by class. */
public class EndCrystalItem extends Item {
    public EndCrystalItem(Properties properties) {
        super(properties);
    }
}
