// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui.components;

/** The F3 overlay; only whether it is shown. */
public class DebugScreenOverlay {
    /**
     * Never set here, so always false; in Minecraft F3 toggles it.
     */
    private boolean renderDebug;

    public boolean showDebugScreen() {
        return renderDebug;
    }
}
