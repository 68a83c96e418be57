// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * A named action bound to a key. Presses reach it through Minecraft's host key methods (only for
 * mappings registered in Options, and only while its conflict context is active); each press
 * counts one click for consumeClick, and isDown holds until the key is released.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext keyConflictContext;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.keyConflictContext = keyConflictContext;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    public synchronized boolean isDown() {
        return isDown;
    }

    /** True once per press that has not been handled yet. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        // scanCode is ignored; the game matches scan-code bindings by it.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** Host side: the key went down (one more click) or up. */
    public synchronized void setDown(boolean down) {
        // The game's setDown counts no click.
        if (down) clickCount++;
        isDown = down;
    }

    /** Lets go of every key mapping; queued clicks stay. */
    public static void releaseAll() {
        // The game's releaseAll also drops queued clicks.
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                synchronized (mapping) {
                    mapping.isDown = false;
                }
            }
        }
    }
}
