// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** One line of text ready to draw (made by Font.split). */
public interface FormattedCharSequence {
    /** The plain characters of the line. */
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String text() {
                return text;
            }

            @Override
            public Style style() {
                return style;
            }
        };
    }
}
