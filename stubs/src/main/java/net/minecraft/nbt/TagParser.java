// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text form of NBT: {key:value,...}, [a,b,...], [I;1,2], "quoted" or 'quoted' strings,
 * numbers with the suffixes b, s, L, f, d (plain whole numbers are ints, with a dot doubles),
 * true/false as bytes, other bare words as strings.
 */
public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.skipSpace();
        CompoundTag tag = parser.compound();
        parser.skipSpace();
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipSpace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            pos++;
            return tag;
        }
        while (true) {
            skipSpace();
            String key = peek('"') || peek('\'') ? quoted() : word();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
            if (peek(',')) {
                pos++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag value() throws CommandSyntaxException {
        skipSpace();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.valueOf(quoted());
        String word = word();
        if (word.isEmpty()) throw error("Expected value");
        return scalar(word);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        // The game also reads [B;...] byte and [L;...] long arrays; here only int arrays take this
        // form.
        if (text.startsWith("I;", pos)) {
            pos += 2;
            List<Integer> values = new ArrayList<>();
            if (!peek(']')) {
                do {
                    if (peek(',')) pos++;
                    Tag v = value();
                    if (!(v instanceof IntTag i)) throw error("Int array holds only ints");
                    values.add(i.getAsInt());
                } while (peek(','));
            }
            expect(']');
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        if (peek(']')) {
            pos++;
            return list;
        }
        while (true) {
            Tag element = value();
            try {
                list.add(element);
            } catch (UnsupportedOperationException e) {
                throw error("Mixed types in list");
            }
            if (peek(',')) {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            // Any character may be escaped here; the game throws unless the escaped one is the
            // quote or a backslash.
            if (c == '\\' && pos < text.length()) {
                sb.append(text.charAt(pos++));
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String word() {
        skipSpace();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Any Unicode letter or digit passes; the game's bare words allow only ASCII letters,
            // digits and _ - . +.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    private static Tag scalar(String word) {
        if (word.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (word.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            // Bodies go straight to Java's parsers, so NaNd becomes a number; the game's patterns
            // require digits.
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
                    // Leading zeros pass, so 007 becomes int 7; the game keeps such words as
                    // strings.
                    if (word.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(word));
                    if (word.matches("[-+]?(\\d+\\.\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException e) {
            // Not a number after all: kept as a string.
        }
        return StringTag.valueOf(word);
    }
}
