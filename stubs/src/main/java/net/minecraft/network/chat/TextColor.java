// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour. */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** Null for a formatting that is not a colour. */
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor()) : null;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && other.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // The real class prints a legacy colour by its name; here every colour prints as hex.
        return String.format("#%06X", value);
    }
}
