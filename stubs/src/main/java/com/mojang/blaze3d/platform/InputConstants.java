// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Key codes (GLFW values) and the keys a key mapping can be bound to. */
public final class InputConstants {
    public static final int KEY_RETURN = 257;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {}

    /** Where a key code comes from; mappings here only use keyboard keys. */
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key of one type. */
    public static final class Key {
        private static final Map<Integer, String> NAMES = Map.of(
                32, "Space", 256, "Escape", 257, "Enter", 258, "Tab", 259, "Backspace",
                261, "Delete", 262, "Right Arrow", 263, "Left Arrow", 264, "Down Arrow", 265, "Up Arrow");

        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** Letters and digits show themselves; the named keys their English name. */
        public Component getDisplayName() {
            if (type == Type.KEYSYM && ((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9'))) {
                return Component.literal(String.valueOf((char) value));
            }
            String name = type == Type.KEYSYM ? NAMES.get(value) : null;
            // Other keys show as type and code, for example KEYSYM 290, where the game shows a
            // translated key name.
            return Component.literal(name != null ? name : type.name() + " " + value);
        }
    }
}
