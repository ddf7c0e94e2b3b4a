// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads SNBT, the text form of tags that commands take ({Key:1b,List:[1,2],Name:"x"}). */
public class TagParser {
    /**
     * Every parse failure in this stub throws this one generic error, while the public parser
     * reports a specific message such as an expected key, an expected value or a missing closing
     * bracket.
     */
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid NBT"));
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(new StringReader(text));
        CompoundTag tag = p.m_129373_();
        p.reader.skipWhitespace();
        if (p.reader.canRead()) throw INVALID.createWithContext(p.reader);
        return tag;
    }
    public static CompoundTag parseTag(String text) throws CommandSyntaxException { return m_129359_(text); }

    /** readStruct: a compound in braces. */
    public CompoundTag m_129373_() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.readString();
            if (key.isEmpty()) throw INVALID.createWithContext(reader);
            expect(':');
            tag.m_128365_(key, value());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw INVALID.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return m_129373_();
        if (c == '[') return list();
        if (StringReader.isQuotedStringStart(c)) return StringTag.m_129297_(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw INVALID.createWithContext(reader);
        return typed(s);
    }

    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.valueOf(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.valueOf(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.valueOf(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.valueOf(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_PLAIN.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
            if (s.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
            if (s.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        } catch (NumberFormatException ignored) {}
        return StringTag.m_129297_(s);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        char array = reader.canRead(2) && reader.peek(1) == ';' ? reader.peek() : 0;
        if (array != 0) { reader.skip(); reader.skip(); }
        List<Tag> items = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            items.add(value());
            if (!separator()) break;
        }
        expect(']');
        switch (array) {
            case 0 -> { ListTag l = new ListTag(); for (Tag t : items) { if (!l.isEmpty() && t.m_7060_() != l.m_7264_()) throw INVALID.createWithContext(reader); l.add(t); } return l; }
            // Any numeric tag is narrowed into the array here, so [B;1,2L] parses. The public
            // parser rejects an element whose tag type does not match the array kind.
            case 'B' -> { byte[] a = new byte[items.size()]; for (int i = 0; i < a.length; i++) a[i] = number(items.get(i)).m_7063_(); return new ByteArrayTag(a); }
            case 'I' -> { int[] a = new int[items.size()]; for (int i = 0; i < a.length; i++) a[i] = number(items.get(i)).m_7047_(); return new IntArrayTag(a); }
            case 'L' -> { long[] a = new long[items.size()]; for (int i = 0; i < a.length; i++) a[i] = number(items.get(i)).m_7046_(); return new LongArrayTag(a); }
            default -> throw INVALID.createWithContext(reader);
        }
    }

    private NumericTag number(Tag t) throws CommandSyntaxException { if (t instanceof NumericTag n) return n; throw INVALID.createWithContext(reader); }
    private boolean separator() { reader.skipWhitespace(); if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); return true; } return false; }
    private void expect(char c) throws CommandSyntaxException { reader.skipWhitespace(); reader.expect(c); }
}
