// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;
    /**
     * Null becomes empty here; the game's StringTag rejects null with an exception.
     */
    public StringTag(String data) { this.data = data == null ? "" : data; }
    public static StringTag m_129297_(String v) { return new StringTag(v); }
    public static StringTag valueOf(String v) { return new StringTag(v); }
    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public StringTag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    @Override public String toString() { return '"' + data + '"'; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
}
