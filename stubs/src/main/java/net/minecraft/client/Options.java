// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

/** Game settings: the key mappings the game knows, the hidden-HUD switch and the camera perspective. */
public class Options {
    public boolean hideGui;
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, 84, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", InputConstants.Type.KEYSYM, 47, "key.categories.multiplayer");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.Type.KEYSYM, 258, "key.categories.multiplayer");
    /** Every registered mapping; mods add theirs through RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyChat, keyCommand, keyPlayerList));
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
