// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;
    /**
     * Keys keep insertion order, which also sets the order NbtIo writes them in; the game's
     * compound uses a hash map with no set order.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }
    @Override public byte m_7060_() { return TAG_COMPOUND; }
    @Override public CompoundTag m_6426_() { CompoundTag c = new CompoundTag(); tags.forEach((k, v) -> c.tags.put(k, v.m_6426_())); return c; }
    @Override public CompoundTag copy() { return m_6426_(); }
    @Override public String m_7916_() { return toString(); }
    /**
     * Joins key:value pairs without quoting keys or adding numeric type suffixes, so {a:1} appears
     * where the game prints {a:1b} for a byte.
     */
    @Override public String toString() { StringBuilder b = new StringBuilder("{"); tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v)); return b.append('}').toString(); }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    public Set<String> m_128431_() { return tags.keySet(); }
    public Set<String> getAllKeys() { return m_128431_(); }
    public int m_128440_() { return tags.size(); }
    public int size() { return tags.size(); }
    public boolean m_128456_() { return tags.isEmpty(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag m_128365_(String k, Tag v) { if (v == null) throw new NullPointerException("Invalid null NBT value with key " + k); return tags.put(k, v); }
    public Tag put(String k, Tag v) { return m_128365_(k, v); }
    public void m_128344_(String k, byte v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putByte(String k, byte v) { m_128344_(k, v); }
    public void m_128376_(String k, short v) { tags.put(k, ShortTag.valueOf(v)); }
    public void putShort(String k, short v) { m_128376_(k, v); }
    public void m_128405_(String k, int v) { tags.put(k, IntTag.valueOf(v)); }
    public void putInt(String k, int v) { m_128405_(k, v); }
    public void m_128356_(String k, long v) { tags.put(k, LongTag.valueOf(v)); }
    public void putLong(String k, long v) { m_128356_(k, v); }
    public void m_128350_(String k, float v) { tags.put(k, FloatTag.valueOf(v)); }
    public void putFloat(String k, float v) { m_128350_(k, v); }
    public void m_128347_(String k, double v) { tags.put(k, DoubleTag.valueOf(v)); }
    public void putDouble(String k, double v) { m_128347_(k, v); }
    public void m_128359_(String k, String v) { tags.put(k, StringTag.valueOf(v)); }
    public void putString(String k, String v) { m_128359_(k, v); }
    public void m_128379_(String k, boolean v) { m_128344_(k, (byte) (v ? 1 : 0)); }
    public void putBoolean(String k, boolean v) { m_128379_(k, v); }
    public void m_128382_(String k, byte[] v) { tags.put(k, new ByteArrayTag(v)); }
    public void putByteArray(String k, byte[] v) { m_128382_(k, v); }
    public void m_128385_(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
    public void putIntArray(String k, int[] v) { m_128385_(k, v); }
    public void m_128388_(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }
    public void putLongArray(String k, long[] v) { m_128388_(k, v); }
    public void m_128362_(String k, UUID u) { long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits(); m_128385_(k, new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}); }
    public void putUUID(String k, UUID u) { m_128362_(k, u); }
    public boolean m_128403_(String k) { return tags.get(k) instanceof IntArrayTag t && t.size() == 4; }
    public boolean hasUUID(String k) { return m_128403_(k); }
    public UUID m_128342_(String k) { int[] a = m_128465_(k); if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + "."); return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL); }
    public UUID getUUID(String k) { return m_128342_(k); }
    public Tag m_128423_(String k) { return tags.get(k); }
    public Tag get(String k) { return m_128423_(k); }
    public byte m_128435_(String k) { Tag t = tags.get(k); return t == null ? 0 : t.m_7060_(); }
    public byte getTagType(String k) { return m_128435_(k); }
    public boolean m_128441_(String k) { return tags.containsKey(k); }
    public boolean contains(String k) { return m_128441_(k); }
    public boolean m_128425_(String k, int type) { int t = m_128435_(k); return t == type || type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE; }
    public boolean contains(String k, int type) { return m_128425_(k, type); }
    private NumericTag num(String k) { return tags.get(k) instanceof NumericTag n ? n : null; }
    public byte m_128445_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7063_(); }
    public byte getByte(String k) { return m_128445_(k); }
    public short m_128448_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7053_(); }
    public short getShort(String k) { return m_128448_(k); }
    public int m_128451_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7047_(); }
    public int getInt(String k) { return m_128451_(k); }
    public long m_128454_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7046_(); }
    public long getLong(String k) { return m_128454_(k); }
    public float m_128457_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7057_(); }
    public float getFloat(String k) { return m_128457_(k); }
    public double m_128459_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7061_(); }
    public double getDouble(String k) { return m_128459_(k); }
    public boolean m_128471_(String k) { return m_128445_(k) != 0; }
    public boolean getBoolean(String k) { return m_128471_(k); }
    public String m_128461_(String k) { return tags.get(k) instanceof StringTag s ? s.m_7916_() : ""; }
    public String getString(String k) { return m_128461_(k); }
    public byte[] m_128463_(String k) { return tags.get(k) instanceof ByteArrayTag t ? t.m_128227_() : new byte[0]; }
    public byte[] getByteArray(String k) { return m_128463_(k); }
    public int[] m_128465_(String k) { return tags.get(k) instanceof IntArrayTag t ? t.m_128648_() : new int[0]; }
    public int[] getIntArray(String k) { return m_128465_(k); }
    public long[] m_128467_(String k) { return tags.get(k) instanceof LongArrayTag t ? t.m_128851_() : new long[0]; }
    public long[] getLongArray(String k) { return m_128467_(k); }
    public CompoundTag m_128469_(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }
    public CompoundTag getCompound(String k) { return m_128469_(k); }
    public ListTag m_128437_(String k, int type) { return tags.get(k) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type) ? l : new ListTag(); }
    public ListTag getList(String k, int type) { return m_128437_(k, type); }
    public void m_128473_(String k) { tags.remove(k); }
    public void remove(String k) { m_128473_(k); }
    public CompoundTag m_128391_(CompoundTag o) {
        for (String k : o.tags.keySet()) {
            Tag v = o.tags.get(k);
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(k, v.m_6426_());
        }
        return this;
    }
    public CompoundTag merge(CompoundTag o) { return m_128391_(o); }
}
