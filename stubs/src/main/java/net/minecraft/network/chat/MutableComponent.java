// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** The one concrete Component: a literal text or a translation key with arguments. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, key, args);
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        return setStyle(style.applyFormat(formatting));
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        for (ChatFormatting f : formatting) style = style.applyFormat(f);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? literal : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * Fills %s (next argument), %N$s (argument N) and %% into the en_us pattern; a missing key gives
     * the key itself.
     */
    private String translate() {
        Language language = Language.getInstance();
        if (!language.has(key)) return key;
        String pattern = language.getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(next++));
                i++;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String arg(int index) {
        if (args == null || index < 0 || index >= args.length) return "";
        Object value = args[index];
        return value instanceof Component component ? component.getString() : String.valueOf(value);
    }

    @Override
    public String toString() {
        // toString gives the plain resolved text here, while Minecraft's MutableComponent prints
        // its structure (the contents, the style and the siblings) instead.
        return getString();
    }
}
