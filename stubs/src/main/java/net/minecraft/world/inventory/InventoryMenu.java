// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** The player's own inventory window, always open underneath other menus. */
public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(0);
        this.active = active;
        this.owner = owner;
    }

    public Player getOwner() { return owner; }
}
