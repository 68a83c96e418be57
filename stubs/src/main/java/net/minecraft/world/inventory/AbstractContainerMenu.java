// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/** An open menu (a window of slots) a player works in. */
public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** Sends changed slots to the viewer (there is no remote window here). */
    public void broadcastChanges() {
    }

    /**
     * Always true in this stub; Minecraft's method is abstract.
     */
    public boolean stillValid(Player player) { return true; }

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }
}
