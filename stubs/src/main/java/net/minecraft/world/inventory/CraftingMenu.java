// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A 3x3 crafting window; items left in the grid go back to the player on close. */
public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(9);
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(containerId);
        this.access = access;
        this.player = playerInventory.player;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Returns grid items even with ContainerLevelAccess.NULL; Minecraft clears only through
        // access.
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack stack = craftSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }
}
