// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;
    public ListTag() { this(new ArrayList<>(), (byte) 0); }
    public ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }
    @Override public byte m_7060_() { return TAG_LIST; }
    public int m_7264_() { return type; }
    public int getElementType() { return type; }
    @Override public ListTag m_6426_() { List<Tag> c = new ArrayList<>(); for (Tag t : list) c.add(t.m_6426_()); return new ListTag(c, type); }
    @Override public ListTag copy() { return m_6426_(); }
    @Override public String m_7916_() { return list.toString(); }
    @Override public String toString() { return m_7916_(); }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    /**
     * Overwrites the element type with the new tag's type even when other elements differ; the
     * game throws here on a mismatched tag.
     */
    @Override public Tag set(int i, Tag t) { type = t.m_7060_(); return list.set(i, t); }
    /**
     * Accepts any tag type, and only the first element added to an empty list sets the element
     * type; the game throws when a tag's type differs from the list's.
     */
    @Override public void add(int i, Tag t) { if (list.isEmpty()) type = t.m_7060_(); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = 0; return t; }
    @Override public void clear() { list.clear(); type = 0; }
    private Tag at(int i, int want) { return i >= 0 && i < list.size() && list.get(i).m_7060_() == want ? list.get(i) : null; }
    public CompoundTag m_128728_(int i) { return at(i, TAG_COMPOUND) instanceof CompoundTag c ? c : new CompoundTag(); }
    public CompoundTag getCompound(int i) { return m_128728_(i); }
    public ListTag m_128744_(int i) { return at(i, TAG_LIST) instanceof ListTag l ? l : new ListTag(); }
    public ListTag getList(int i) { return m_128744_(i); }
    public short m_128757_(int i) { return at(i, TAG_SHORT) instanceof ShortTag n ? n.m_7053_() : 0; }
    public int m_128763_(int i) { return at(i, TAG_INT) instanceof IntTag n ? n.m_7047_() : 0; }
    public int getInt(int i) { return m_128763_(i); }
    public int[] m_128767_(int i) { return at(i, TAG_INT_ARRAY) instanceof IntArrayTag n ? n.m_128648_() : new int[0]; }
    public double m_128772_(int i) { return at(i, TAG_DOUBLE) instanceof DoubleTag n ? n.m_7061_() : 0; }
    public double getDouble(int i) { return m_128772_(i); }
    public float m_128775_(int i) { return at(i, TAG_FLOAT) instanceof FloatTag n ? n.m_7057_() : 0; }
    public float getFloat(int i) { return m_128775_(i); }
    public String m_128778_(int i) { Tag t = i >= 0 && i < list.size() ? list.get(i) : null; return t == null ? "" : t instanceof StringTag ? t.m_7916_() : t.toString(); }
    public String getString(int i) { return m_128778_(i); }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
