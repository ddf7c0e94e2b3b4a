// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException { out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); writeBody(tag, out); }
    public static void write(CompoundTag tag, DataOutput out) throws IOException { m_128941_(tag, out); }
    /**
     * A leading end-tag byte gives null here; the game returns its end tag and then throws the
     * same root-compound IOException.
     */
    public static CompoundTag m_128928_(DataInput in) throws IOException { byte t = in.readByte(); if (t == 0) return null; in.readUTF(); Tag tag = readBody(t, in, 0); if (tag instanceof CompoundTag c) return c; throw new IOException("Root tag must be a named compound tag"); }
    public static CompoundTag read(DataInput in) throws IOException { return m_128928_(in); }
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException { try (DataOutputStream d = new DataOutputStream(new GZIPOutputStream(out))) { m_128941_(tag, d); } }
    public static CompoundTag m_128939_(InputStream in) throws IOException { try (DataInputStream d = new DataInputStream(new GZIPInputStream(in))) { return m_128928_(d); } }
    public static void m_128944_(CompoundTag tag, File f) throws IOException { try (OutputStream o = new FileOutputStream(f)) { m_128947_(tag, o); } }
    public static CompoundTag m_128937_(File f) throws IOException { try (InputStream i = new FileInputStream(f)) { return m_128939_(i); } }
    public static void writeBody(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case Tag.TAG_BYTE -> out.writeByte(((NumericTag) tag).m_7063_());
            case Tag.TAG_SHORT -> out.writeShort(((NumericTag) tag).m_7053_());
            case Tag.TAG_INT -> out.writeInt(((NumericTag) tag).m_7047_());
            case Tag.TAG_LONG -> out.writeLong(((NumericTag) tag).m_7046_());
            case Tag.TAG_FLOAT -> out.writeFloat(((NumericTag) tag).m_7057_());
            case Tag.TAG_DOUBLE -> out.writeDouble(((NumericTag) tag).m_7061_());
            case Tag.TAG_BYTE_ARRAY -> { byte[] a = ((ByteArrayTag) tag).m_128227_(); out.writeInt(a.length); out.write(a); }
            case Tag.TAG_STRING -> out.writeUTF(tag.m_7916_());
            // The element type written is the list's tracked type; the game writes the first
            // element's id instead, and this stub's ListTag can hold elements of other types.
            case Tag.TAG_LIST -> { ListTag l = (ListTag) tag; out.writeByte(l.isEmpty() ? 0 : l.m_7264_()); out.writeInt(l.size()); for (Tag t : l) writeBody(t, out); }
            case Tag.TAG_COMPOUND -> { CompoundTag c = (CompoundTag) tag; for (String k : c.m_128431_()) { Tag t = c.m_128423_(k); out.writeByte(t.m_7060_()); out.writeUTF(k); writeBody(t, out); } out.writeByte(0); }
            case Tag.TAG_INT_ARRAY -> { int[] a = ((IntArrayTag) tag).m_128648_(); out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case Tag.TAG_LONG_ARRAY -> { long[] a = ((LongArrayTag) tag).m_128851_(); out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> {}
        }
    }
    public static Tag readBody(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            // An element type of 0 with a nonzero count yields a list of end tags here, where the
            // game rejects the list as missing its type.
            case Tag.TAG_LIST: { byte et = in.readByte(); int n = in.readInt(); List<Tag> l = new ArrayList<>(); for (int i = 0; i < n; i++) l.add(readBody(et, in, depth + 1)); return new ListTag(l, et); }
            case Tag.TAG_COMPOUND: { CompoundTag c = new CompoundTag(); byte t; while ((t = in.readByte()) != 0) { String k = in.readUTF(); c.m_128365_(k, readBody(t, in, depth + 1)); } return c; }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
