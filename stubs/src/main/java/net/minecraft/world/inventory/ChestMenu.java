// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** A chest-like window over a container of rows x 9 slots. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        if (container.getContainerSize() < rows * 9) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than " + rows * 9);
        }
        // No slots or container.startOpen call here, unlike Minecraft.
        this.container = container;
        this.containerRows = rows;
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(containerId, playerInventory, container, 3);
    }

    @Override
    public boolean stillValid(Player player) { return container.stillValid(player); }
}
