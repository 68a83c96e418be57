// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of chat text: literal or translatable, with a style and appended siblings. */
public interface Component {
    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslatable(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text with translations resolved (en_us), siblings included. */
    String getString();

    /** A mutable copy with the same contents, style and siblings. */
    MutableComponent copy();
}
